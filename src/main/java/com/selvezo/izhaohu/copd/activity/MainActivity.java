/*
 * Hosts the two main tabs, a side drawer of account links, the avatar header and the in-app update
 * flow. Replies to server requests come back through onMessage and are routed by command string:
 * user details redraw the drawer header, and the app version may start an update. A broadcast to
 * ACTION delivers the role list. It fixes the current and previous role, which loadImg draws as
 * the right and left header avatars and the character selector can swap. Updates run in this
 * order: checkUpdate, then a download dialog and DownloadTask, then the unknown-sources install
 * grant, then installAPK.
 */
package com.selvezo.izhaohu.copd.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.BaseFragment;
import com.selvezo.izhaohu.copd.base.TabActivity;
import com.selvezo.izhaohu.copd.dialog.AlertDialogBuilder;
import com.selvezo.izhaohu.copd.download.DownloadTask;
import com.selvezo.izhaohu.copd.fragment.EvaluateFragment;
import com.selvezo.izhaohu.copd.fragment.TodayFragment;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.ArithTool;
import com.selvezo.izhaohu.copd.util.ImageUtils;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.Utils;
import com.selvezo.izhaohu.copd.util.glide.GlideCircleTransform;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends TabActivity implements View.OnClickListener {

    /**
     * Action string for the receiver registered in onCreate; other screens send the role list to
     * it.
     */
    public static final String ACTION = App.getCtx().getPackageName() + ".activity.MainActivity";

    private View drawer;

    private DrawerLayout drawerLayout;

    private LinearLayout tabGroup;

    private ViewSwitcher rightSwitcher;

    private ImageView userIcon;

    private TextView userInfo;

    private TextView userName;

    private TextView main_title;

    private View img_header_layout;

    private ImageView img_header_left;

    private ImageView img_header_right;
    /**
     * Only one download runs at a time: download cancels the previous task before replacing it.
     * installAPK also reads this field, so an install must come after a download.
     */
    private DownloadTask downloadTask;

    /**
     * Role drawn in the left header avatar. When it is null, that avatar and the switch icon are
     * hidden.
     */
    private UserDetailInfo preUserDetailInfo;
    /**
     * Role drawn in the right header avatar. It is set from the broadcast list or from the
     * character selector's result.
     */
    private UserDetailInfo currentUserDetailInfo;
    /**
     * Role list from the last ACTION broadcast. The character selector opens only when it holds
     * more than one entry.
     */
    private List<UserDetailInfo> userDetailInfoList;
    /**
     * Time window in milliseconds in which a second back press sends the task to the background.
     */
    private final long duration = 2000;

    private final int REQUEST_CODE_INSTALL_APK = 1000;
    private final int REQUEST_CODE_MANAGE_UNKNOWN_APP_SOURCES = 1001;
    private final int REQUEST_CODE_SELECT_CHARACTER = 1002;

    /**
     * The class name is prefixed to the protocol constant so onMessage can tell this activity's
     * replies apart from others with the same protocol command.
     */
    private final String CMD_GET_USER_DETAIL = getClass().getName() + TJProtocol.GET_USER_DETAIL;
    private final String CMD_GET_APP_VERSION = getClass().getName() + TJProtocol.GET_APP_VERSION;
    private AlertDialog alertDialog;
    /**
     * Set when the user cancels the install alert. It stops onActivityResult from asking for the
     * install grant again.
     */
    private boolean isCancelInstall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showToolbar(false);
        showBottomLine(false);

        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.drawer);

        drawerLayout = findViewById(R.id.drawerLayout);
        // Pushes the main content sideways along with the drawer. For example, a 300 px wide
        // drawer at slide offset 0.5 moves child 0 by 150 px.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                int moveFactor = (int) (drawerView.getWidth() * slideOffset);
                drawerLayout.getChildAt(0).setTranslationX(moveFactor);
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the drawer asks TodayFragment to reload, since the drawer's screens may
                // have changed health data.
                sendBroadcast(new Intent(TodayFragment.ACTION_REFRESH_HEALTH));
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        tabGroup = findViewById(R.id.radio_group);
        rightSwitcher = findViewById(R.id.right_switcher);

        // Every drawer entry and the avatar header are sent to this activity's onClick.
        findViewById(R.id.pepole).setOnClickListener(this);
        main_title = findViewById(R.id.main_title);
        findViewById(R.id.inputSign).setOnClickListener(this);
        findViewById(R.id.basic_info).setOnClickListener(this);
        findViewById(R.id.history).setOnClickListener(this);
        findViewById(R.id.change_login).setOnClickListener(this);
        findViewById(R.id.normal_settings).setOnClickListener(this);
        userIcon = findViewById(R.id.user_icon);
        userInfo = findViewById(R.id.user_info);
        userName = findViewById(R.id.user_name);

        img_header_layout = findViewById(R.id.img_header_layout);
        img_header_left = findViewById(R.id.img_header_left);
        img_header_right = findViewById(R.id.img_header_right);
        img_header_layout.setOnClickListener(this);

        initFragment();

        // From API 33 a runtime receiver must declare whether it is exported. Non-exported limits
        // ACTION to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(ACTION));
        }

        // Sends the version request. The reply reaches checkUpdate(int) through onMessage.
        checkUpdate();
    }

    /**
     * Tab i is paired with tabGroup's child i. Every child must be a RadioButton, listed in the
     * same order as the fragments and titles; tab 0 (TodayFragment) is shown first in
     * R.id.container.
     */
    private void initFragment() {

        Map<Integer, BaseFragment> fragments = new HashMap<>();
        fragments.put(0, new TodayFragment());
        fragments.put(1, new EvaluateFragment());

        Map<Integer, RadioButton> radioButtons = new HashMap<>();
        for (int i = 0; i < tabGroup.getChildCount(); i++) {
            radioButtons.put(i, (RadioButton) tabGroup.getChildAt(i));
        }

        initFragment(fragments, radioButtons, new String[]{getString(R.string.today),
                getString(R.string.evaluate)}, R.id.container, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads user details on every resume, so edits made in screens started from the drawer
        // show up on return. The reply goes to updateHeadPortrait.
        TJProtocol.getInstance(App.getCtx()).getUserDetailInfo(CMD_GET_USER_DETAIL);
    }

    /**
     * Fills the drawer header with name, age, gender, BMI and avatar. With a null argument it
     * falls back to the name, user id and gender stored in Prefs.
     */
    private void updateHeadPortrait(UserDetailInfo userDetailInfo) {

        if (userDetailInfo != null) {

            userName.setText(TextUtils.isEmpty(userDetailInfo.getUserName()) ? Prefs.getInstance(App.getCtx()).getUserName() : userDetailInfo.getUserName());
            String userInfoStr = "";
            // An age of "0" is treated as unknown and left out. Male reads 男, female reads 女, and
            // an unknown gender shows only the age.
            if (!TextUtils.isEmpty(userDetailInfo.getAge())) {
                if ("M".equals(userDetailInfo.getGender())) {
                    if ("0".equals(userDetailInfo.getAge())) {
                        userInfoStr = " 男 ";
                    } else {
                        userInfoStr = userDetailInfo.getAge() + "岁  男  ";
                    }
                } else if ("F".equals(userDetailInfo.getGender())) {
                    if ("0".equals(userDetailInfo.getAge())) {
                        userInfoStr = "  女  ";
                    } else {
                        userInfoStr = userDetailInfo.getAge() + "岁  女  ";
                    }
                } else {
                    if ("0".equals(userDetailInfo.getAge())) {
                        userInfoStr = "";
                    } else {
                        userInfoStr = userDetailInfo.getAge() + "岁";
                    }
                }
            } else {
                if ("M".equals(userDetailInfo.getGender())) {
                    userInfoStr = "男  ";
                } else if ("F".equals(userDetailInfo.getGender())) {
                    userInfoStr = "女  ";
                }
            }

            // The 10000 factor turns centimetres squared into metres squared. For example, height
            // 170 and weight 65 give 650000 / 28900 ≈ 22.49, which goes to ArithTool.div with 1 as
            // its last argument. A height of 0 gives 0 and skips BMI.
            double heightP2 = Math.pow(userDetailInfo.getHeight(), 2);
            if (heightP2 > 0) {
                userInfoStr += " BMI:" + ArithTool.div(userDetailInfo.getWeight() * 10000.0F, heightP2, 1);
            }
            userInfo.setText(userInfoStr);

            // A gender from the server is saved. A missing one is filled in from the saved value,
            // so the avatar keeps the last known gender.
            if (!TextUtils.isEmpty(userDetailInfo.getGender())) {
                Prefs.getInstance(this).putString("KEY_GENDER", userDetailInfo.getGender());
            } else {
                userDetailInfo.setGender(Prefs.getInstance(this).getString("KEY_GENDER", ""));
            }
            update(userDetailInfo.getUserId(), userDetailInfo.getGender());

        } else {
            userInfo.setText("");
            userName.setText(Prefs.getInstance(App.getCtx()).getUserName());
            update(Prefs.getInstance(App.getCtx()).getInt("KEY_USER_ID", 0), Prefs.getInstance(this).getString("KEY_GENDER", ""));
        }
    }

    /**
     * Loads the circular avatar for userId. An empty gender or "M" gives the male portrait and
     * placeholder; any other non-empty value gives the female ones. The image flag in Prefs is the
     * Glide cache signature, so changing it forces a fresh load.
     */
    private void update(int userId, String gender) {
        Glide.with(this)
                .load(ImageUtils.getPortraitUrl(0, userId, !"M".equals(gender) && !TextUtils.isEmpty(gender) ? "F" : "M"))
                .error(!"M".equals(gender) && !TextUtils.isEmpty(gender) ? R.mipmap.female : R.mipmap.men)
                .bitmapTransform(new GlideCircleTransform(this))
                .signature(new StringSignature(Prefs.getInstance(App.getCtx()).getString("KEY_USER_HEADER_IMAGE_FLAG", ""))).into(userIcon);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pepole: {
                drawerLayout.openDrawer(drawer);
            }
            break;
            case R.id.inputSign: {
                Intent intent = new Intent(App.getCtx(), HealthEditActivity.class);
                Bundle bundle = new Bundle();
                // Passes TodayFragment's currently selected role, so the sign entry is saved for
                // that role.
                bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, TodayFragment.getCurrentUserDetailInfo());
                intent.putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);
                startActivity(intent);
            }
            break;
            case R.id.basic_info: {
                startActivity(new Intent(this, BasicInfoActivity.class));
            }
            break;
            case R.id.history: {
                startActivity(new Intent(this, EvaluateHistoryActivity.class));
            }
            break;
            case R.id.change_login: {
                startActivity(new Intent(this, ChangeLoginActivity.class));
            }
            break;
            case R.id.normal_settings: {
                startActivity(new Intent(this, SettingsActivity.class));
            }
            break;
            case R.id.img_header_layout:
                // With zero or one role there is nothing to switch to, so a tap does nothing.
                if (userDetailInfoList != null && userDetailInfoList.size() > 1) {
                    Intent intent = new Intent(this, CharacterSelectActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, (Serializable) userDetailInfoList);
                    intent.putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_CHARACTER);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置标题
     */
    public void setMainTitle(String title) {
        if (null != main_title) {
            main_title.setText(title);
        }
    }

    @Override
    public void onCheckedChange(int checkedId) {
        super.onCheckedChange(checkedId);
        // Tab 0 shows the health title and the role switcher. Every other tab hides the switcher
        // with INVISIBLE, which keeps its layout space.
        if (0 == checkedId) {
            rightSwitcher.setVisibility(View.VISIBLE);
            setMainTitle(getString(R.string.health));
        } else {
            rightSwitcher.setVisibility(View.INVISIBLE);
            setMainTitle(getString(R.string.evaluate));
        }
    }

    @Override
    public void onMessage(ResponseInfo info) {
        super.onMessage(info);
        // Code 0 marks success, and the command string picks the handler.
        if (0 == info.getCode()) {
            if (CMD_GET_APP_VERSION.equals(info.getCmd())) {
                checkUpdate(info.getVersion());
            } else if (CMD_GET_USER_DETAIL.equals(info.getCmd())) {
                updateHeadPortrait(info.getUserDetailInfo());
            }
        }
        else {
            Toast(info.getError());
            // Code 3 also sends an explicit broadcast to the app's WatchDogReceiver component with
            // the logout action.
            if (3 == info.getCode()) {
                Intent intent = new Intent();
                intent.setAction("com.selvezo.copd.receiver.LOGOUT");
                intent.setComponent(new ComponentName(getApplication().getPackageName(), getPackageName() + ".receiver.WatchDogReceiver"));
                sendBroadcast(intent);
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (ACTION.equals(intent.getAction())) {
                // The broadcast carries the role list and, optionally, the id of the role to
                // select. That id defaults to the logged-in user id from Prefs.
                Bundle bundle = intent.getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
                if (bundle != null) {
                    int id = intent.getIntExtra(Prefs.KEY_COPD_INFO_INDEX, Prefs.getInstance(App.getCtx()).getInt("KEY_USER_ID", 0));
                    userDetailInfoList = (List<UserDetailInfo>) bundle.getSerializable(Prefs.KEY_COPD_USER_ROLES);

                    // A non-empty list shows switcher child 1. Otherwise the code shows child 0
                    // and builds a one-entry list for the logged-in user id with no previous role,
                    // so the loop below still has one entry.
                    if (userDetailInfoList != null && userDetailInfoList.size() != 0) {
                        rightSwitcher.setDisplayedChild(1);
                    } else {
                        rightSwitcher.setDisplayedChild(0);
                        currentUserDetailInfo = new UserDetailInfo();
                        currentUserDetailInfo.setUserId(Prefs.getInstance(App.getCtx()).getInt("KEY_USER_ID", 0));
                        userDetailInfoList = new ArrayList<>();
                        userDetailInfoList.add(currentUserDetailInfo);
                        preUserDetailInfo = null;
                    }

                    // Marks only the entry whose id matches as selected and makes it current.
                    // While there is no previous role, it takes the first entry whose id differs
                    // from the current one.
                    for (int i = 0; i < userDetailInfoList.size(); i++) {
                        if (id == userDetailInfoList.get(i).getId()) {
                            userDetailInfoList.get(i).setSelected(true);
                            currentUserDetailInfo = userDetailInfoList.get(i);
                        } else {
                            userDetailInfoList.get(i).setSelected(false);
                        }
                        if (currentUserDetailInfo != null && preUserDetailInfo == null) {
                            for (int j = 0; j < userDetailInfoList.size(); j++) {
                                if (currentUserDetailInfo.getId() != userDetailInfoList.get(j).getId()) {
                                    preUserDetailInfo = userDetailInfoList.get(j);
                                    break;
                                }
                            }
                        }
                    }
                    loadImg();
                }
            }
        }
    };

    /**
     * Draws both header avatars. For the logged-in user's own role, the role's gender wins only
     * when non-empty, otherwise the stored KEY_GENDER (default "M") is used. For any other role
     * the role's gender is used as is. A userId of 0 is sent to the portrait URL as -100.
     */
    private void loadImg() {
        if (preUserDetailInfo != null) {
            findViewById(R.id.img_header_left_root).setVisibility(View.VISIBLE);
            findViewById(R.id.img_header_switch).setVisibility(View.VISIBLE);
            String gender = Prefs.getInstance(this).getString("KEY_GENDER", "M");
            int currentUserId = Prefs.getInstance(this).getInt("KEY_USER_ID", 0);
            if (currentUserId == preUserDetailInfo.getUserId()) {
                if (!TextUtils.isEmpty(preUserDetailInfo.getGender())) {
                    gender = preUserDetailInfo.getGender();
                }
            } else {
                gender = preUserDetailInfo.getGender();
            }
            String preUrl = ImageUtils.getPortraitUrl(0, preUserDetailInfo.getUserId() == 0 ? -100 : preUserDetailInfo.getUserId(), gender);
            Glide.with(App.getCtx()).load(preUrl)
                    .error("M".equals(preUserDetailInfo.getGender()) ? R.mipmap.men : R.mipmap.female)
                    .signature(new StringSignature(Prefs.getInstance(App.getCtx()).getString("KEY_USER_HEADER_IMAGE_FLAG", "")))
                    .bitmapTransform(new GlideCircleTransform(App.getCtx())).into(img_header_left);
        } else {
            findViewById(R.id.img_header_left_root).setVisibility(View.INVISIBLE);
            findViewById(R.id.img_header_switch).setVisibility(View.INVISIBLE);
        }

        if (currentUserDetailInfo != null) {
            String currentGender = Prefs.getInstance(this).getString("KEY_GENDER", "M");
            int currentUserId = Prefs.getInstance(this).getInt("KEY_USER_ID", 0);
            if (currentUserId == currentUserDetailInfo.getUserId()) {
                if (!TextUtils.isEmpty(currentUserDetailInfo.getGender())) {
                    currentGender = currentUserDetailInfo.getGender();
                }
            } else {
                currentGender = currentUserDetailInfo.getGender();
            }
            String url = ImageUtils.getPortraitUrl(0, currentUserDetailInfo.getUserId() != 0 ? currentUserDetailInfo.getUserId() : -100, currentGender);
            Glide.with(App.getCtx()).load(url)
                    .error("M".equals(currentUserDetailInfo.getGender()) ? R.mipmap.men : R.mipmap.female)
                    .signature(new StringSignature(Prefs.getInstance(App.getCtx()).getString("KEY_USER_HEADER_IMAGE_FLAG", "")))
                    .bitmapTransform(new GlideCircleTransform(App.getCtx())).into(img_header_right);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Two back presses within duration leave the screen. For example, a first press at t
            // stores t and shows a toast. A second press at t+1500 finds 1500 ≤ 2000, resets the
            // stored time to 0 and calls onBackPressed. A press after t+2000 starts the cycle
            // again.
            long exitPressTime = Prefs.getInstance(App.getCtx()).getLong(Prefs.KEY_EXIT_ACTIVITY, 0);
            if (System.currentTimeMillis() - exitPressTime > duration) {
                Prefs.getInstance(App.getCtx()).putLong(Prefs.KEY_EXIT_ACTIVITY, System.currentTimeMillis());
                Toast(getString(R.string.exit_press_again));
            } else {
                Prefs.getInstance(App.getCtx()).putLong(Prefs.KEY_EXIT_ACTIVITY, 0);
                onBackPressed();
            }
            // Both branches return false without calling super, so the back key never reaches the
            // default handling.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_SELECT_CHARACTER: {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
                    if (bundle != null) {
                        UserDetailInfo userDetailInfo = (UserDetailInfo) bundle.getSerializable(Prefs.KEY_COPD_USER_ROLES);
                        // Picking a different role stores a copy of the id, userId and gender of
                        // the outgoing current role as the previous one. It then resends the
                        // result intent with a new action so TodayFragment reloads for the chosen
                        // role. Picking the same role clears the previous avatar.
                        if (userDetailInfo != null && currentUserDetailInfo != null && userDetailInfo.getId() != currentUserDetailInfo.getId()) {
                            preUserDetailInfo = new UserDetailInfo();
                            preUserDetailInfo.setId(currentUserDetailInfo.getId());
                            preUserDetailInfo.setUserId(currentUserDetailInfo.getUserId());
                            preUserDetailInfo.setGender(currentUserDetailInfo.getGender());
                            currentUserDetailInfo = userDetailInfo;
                            data.setAction(TodayFragment.ACTION_REFRESH_HEALTH_FROM_USER_DETAIL);
                            sendBroadcast(data);
                        } else {
                            preUserDetailInfo = null;
                        }
                        loadImg();
                    }
                }
            }
            break;
            // Result of the unknown-sources settings page. If the grant is still missing, the code
            // toasts and asks again until the user cancels the alert dialog.
            case REQUEST_CODE_MANAGE_UNKNOWN_APP_SOURCES:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    if (getPackageManager().canRequestPackageInstalls()) {
                        installAPK();
                    } else {
                        Toast(getString(R.string.apk_install_message));

                        if (!isCancelInstall) {

                            checkInstallPermission();
                        }
                    }

                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; a running download is cancelled as well.
        unregisterReceiver(receiver);

        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }
    }

    private void checkUpdate() {
        TJProtocol.getInstance(this).getAppVersion(Prefs.KEY_APP_NAME, CMD_GET_APP_VERSION);
    }

    /**
     * An update is offered only when the server version is above the installed versionCode and a
     * network is available. When Utils.isWifi reports true the download starts at once. Otherwise,
     * when Utils.is3rd holds, showWifiAlert asks first. If neither holds, nothing happens.
     */
    private void checkUpdate(int version) {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (version > info.versionCode && Utils.isNetworkAvailable(this)) {
                if (Utils.isWifiEnabled(this)) {
                    if (Utils.isWifi(this)) {
                        startDownloadApkDialog(version);
                    } else if (Utils.is3rd(this)) {
                        showWifiAlert(version);
                    }
                } else if (Utils.is3rd(this)) {
                    showWifiAlert(version);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and starts the download at once. The download button
     * restarts it; the cancel button stops the task and closes the dialog.
     */
    public void startDownloadApkDialog(int version) {
        Dialog dialog = new Dialog(this, R.style.CustomDialog);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.item_update, null);

        TextView progressTitle = view.findViewById(R.id.upgrade_title);
        ProgressBar progressBar = view.findViewById(R.id.my_progress);
        TextView tvProgress = view.findViewById(R.id.tv_progres);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();

        if (null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            //设置对话框宽度为屏幕宽度的0.875
            params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.875);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        download(dialog, progressTitle, progressBar, tvProgress, version);

        view.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(dialog, progressTitle, progressBar, tvProgress, version);
            }
        });

        view.findViewById(R.id.btn_download_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadTask.cancel(true);
                dialog.dismiss();
            }
        });
    }

    private void showWifiAlert(int version) {
        new AlertDialogBuilder(this)
                .setTitle(getString(R.string.prompt))
                .setMessage(getString(R.string.alert_update_message_not_wifi))
                .setLeftButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownloadApkDialog(version);
                    }
                }).setRightButton(R.string.cancel, null).show();
    }

    /**
     * The listener closes the dialog on error, success or finish. On success, control moves to the
     * install steps. The task is given the server URL plus the update path, and the version as a
     * string.
     */
    private void download(final Dialog dialog, final TextView progressTitle, final ProgressBar progressBar, final TextView tvProgress, int version) {
        if (null != downloadTask && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }

        downloadTask = new DownloadTask(this);
        downloadTask.setDownloadListener(new DownloadTask.DownloadListener() {
            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                Toast("下载文件失败，请重新登录进行升级");
            }

            @Override
            public void onProgressUpdate(int progress, long byteSize) {
                if (dialog != null) {
                    // Shows the size in megabytes with two decimals. For example, 5242880 bytes
                    // gives 5.00MB.
                    String title = String.format("更新版本:(共%.2fMB)", byteSize / 1024.0 / 1024.0);
                    progressTitle.setText(title);
                    progressBar.setProgress(progress);
                    tvProgress.setText(progress + "%");
                }
            }

            @Override
            public void onSuccessful(String filePath) {
                dialog.dismiss();
                // From API 26 installing needs the unknown-sources grant. Without it the
                // permission flow below runs instead. Older systems install at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (getPackageManager().canRequestPackageInstalls()) {
                        installAPK();
                    } else {
                        checkInstallPermission();
                    }
                } else {
                    installAPK();
                }

            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        });
        downloadTask.execute(Prefs.getInstance(this).getServerUrl() + Prefs.KEY_APP_UPDATE_URL, String.valueOf(version));
    }

    /**
     * Relies on downloadTask from the last download, which every install path follows.
     */
    private void installAPK() {
        downloadTask.installApk();
    }

    /**
     * Opens the system page where the user allows this app to install packages. Its result returns
     * to onActivityResult under REQUEST_CODE_MANAGE_UNKNOWN_APP_SOURCES.
     */
    private void goToInstallUnKonwAPKPage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), REQUEST_CODE_MANAGE_UNKNOWN_APP_SOURCES);
        }
    }

    /**
     * When checkPermission returns true the install runs now. Otherwise the outcome arrives in the
     * three permission callbacks below, matched on REQUEST_CODE_INSTALL_APK.
     */
    private void checkInstallPermission() {
        if (checkPermission(REQUEST_CODE_INSTALL_APK,
                Manifest.permission.REQUEST_INSTALL_PACKAGES,
                new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES})) {
            installAPK();
        }
    }

    @Override
    public void onPermissionsaAlowed(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsaAlowed(requestCode, permissions, grantResults);
        if (REQUEST_CODE_INSTALL_APK == requestCode) {
            installAPK();
        }
    }

    @Override
    public void onPermissionsRefused(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsRefused(requestCode, permissions, grantResults);
        if (REQUEST_CODE_INSTALL_APK == requestCode) {
            alertInstallDialog();
        }
    }

    @Override
    public void onPermissionsRefusedNever(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsRefusedNever(requestCode, permissions, grantResults);
        if (REQUEST_CODE_INSTALL_APK == requestCode) {
            alertInstallDialog();
        }
    }

    /**
     * Built once and reused, and shown only if not already visible, so repeated refusals don't
     * stack dialogs. Cancel sets isCancelInstall, which ends the re-prompts. Confirm clears it and
     * opens the settings page.
     */
    private void alertInstallDialog() {
        if (null == alertDialog) {
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.setTitle(R.string.message_alert);
            alertDialog.setMessage(getString(R.string.apk_install_message));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    isCancelInstall = true;
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    isCancelInstall = false;
                    goToInstallUnKonwAPKPage();
                }
            });
        }
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }
}
