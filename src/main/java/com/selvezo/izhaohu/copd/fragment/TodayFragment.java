/*
 * Shows a selected user's latest health readings as five chart rows, with a happy or unhappy
 * summary header above them. Loading asks TJProtocol for the user list. onMessage picks a user
 * with findUser and requests that user's records. delthWithData groups the records by type and
 * day, then fillBottomLinesData builds or refreshes one curve per type, colors out-of-range values
 * and calls setImage. The chosen user, the user list and the latest per-row values are static, so
 * every instance shares them and other screens read them through the static getters.
 */
package com.selvezo.izhaohu.copd.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.activity.HealthDetailActivity;
import com.selvezo.izhaohu.copd.activity.HealthEditActivity;
import com.selvezo.izhaohu.copd.activity.MainActivity;
import com.selvezo.izhaohu.copd.base.LazyFragment;
import com.selvezo.izhaohu.copd.json.HealthRecord;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.ArithTool;
import com.selvezo.izhaohu.copd.util.DateFormatUtil;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.ToastUtil;
import com.selvezo.izhaohu.copd.view.LoadingDialog;
import com.selvezo.izhaohu.copd.view.chart.BeizerCurveLine;
import com.selvezo.izhaohu.copd.view.chart.ChartBean;
import com.selvezo.izhaohu.copd.view.chart.LineOnScrollChangeListener;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TodayFragment extends LazyFragment implements View.OnClickListener {
    private ViewSwitcher viewSwitcher;
    private ScrollView scrollView;
    private LinearLayout bottomLayout;
    private ImageView titleImg;
    private TextView title_msg_0;
    private TextView title_msg_1;
    private LoadingDialog loading;
    /**
     * Each per-type map goes from a yyyy-MM-dd day string to that day's newest record.
     * delthWithData refills the maps and getBezierLineData reads them.
     */
    private Map<String, HealthRecord> bo_map;
    private Map<String, HealthRecord> hb_map;
    private Map<String, HealthRecord> bg_map;
    private Map<String, HealthRecord> bt_map;
    private Map<String, HealthRecord> cc_map;
    /**
     * Static, so the selection outlives any one instance. -1 means no user is chosen yet, which
     * makes findUser fall back to the logged-in user. It is reset to -1 on attach and detach.
     */
    private static int currentUserId = -1;
    /**
     * Static so getCurrentUserDetailInfo can return it. It stays null until a user-role response
     * matches an entry.
     */
    private static UserDetailInfo userDetailInfo;
    /**
     * Set to true at the start of each fill pass. checkValue clears it when any row's newest value
     * falls outside its range, and setImage reads it to choose the header.
     */
    private boolean flag;
    public static final String ACTION_REFRESH_HEALTH_FROM_USER_DETAIL = "com.selvezo.copd.fragment.TodayFragment.refresh_from_userDetail";
    public static final String ACTION_REFRESH_HEALTH = "com.selvezo.copd.fragment.TodayFragment";
    /**
     * The last user list from a role response. The user-detail broadcast is only honored for ids
     * found in this list.
     */
    private static List<UserDetailInfo> userDetailInfoList;

    @Override
    protected int getDisplayView(LayoutInflater inflater, ViewGroup container) {
        return R.layout.fragment_today;
    }

    private LineOnScrollChangeListener onScrollChangeListener;
    /**
     * Maps a row index (0-4) to that row's newest value, or to null when the row has no data. It
     * is rebuilt on every fill pass and exposed through getCurrentHealthMap.
     */
    private static Map<Integer, Float> currentHealthMap;

    //各项指标的正常范围 [下限, 上限]，超出则视为异常
    private float[] bo_exceptionSize = new float[2];
    /**
     * A pair stays {0, 0} when its resource array does not have exactly two entries, and then any
     * nonzero reading counts as out of range.
     */
    private float[] hb_exceptionSize = new float[2];
    private float[] bg_exceptionSize = new float[2];
    private float[] bt_exceptionSize = new float[2];
    private float[] cc_exceptionSize = new float[2];

    //顺序：血氧、心率、血糖、体温、小腿围
    private int[] lineColor = new int[]{R.color.line_yellow, R.color.line_red, R.color.line_violet, R.color.line_blue, R.color.line_red0};
    /**
     * Row labels, units, images and colors are matched by index. fillBottomLinesData loops over
     * units.length, so units must not have more entries than the five-element imgs and lineColor
     * arrays. These lookups run during field initialization, so App.getCtx() must already be
     * usable when the fragment is constructed.
     */
    private String[] keys = App.getCtx().getResources().getStringArray(R.array.health_type);
    private int[] imgs = new int[]{R.mipmap.xueyang, R.mipmap.heart, R.mipmap.xuetang, R.mipmap.tiwen, R.mipmap.xiaotuiwei};
    private String[] units = App.getCtx().getResources().getStringArray(R.array.health_unit);
    /**
     * The class name is appended so onMessage can recognize its own user-role response. The same
     * string is passed in getUserRole and compared against info.getCmd().
     */
    private final String CMD_GET_USER_ROLE = TJProtocol.GET_USER_ROLE + getClass().getName();
    /**
     * Registered in onAttach and unregistered in onDetach, so it only reacts while the fragment is
     * attached.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A user chosen on another screen is applied only if its id is in the current user
            // list; otherwise the broadcast changes nothing.
            if (ACTION_REFRESH_HEALTH_FROM_USER_DETAIL.equals(intent.getAction())) {
                Bundle bundle = intent.getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
                if (bundle != null) {
                    UserDetailInfo userDetailInfo = (UserDetailInfo) bundle.getSerializable(Prefs.KEY_COPD_USER_ROLES);
                    if (userDetailInfo != null && userDetailInfoList != null) {
                        for (int i = 0; i < userDetailInfoList.size(); i++) {
                            if (userDetailInfo.getId() == userDetailInfoList.get(i).getId()) {
                                currentUserId = userDetailInfo.getId();
                                // Qualified because the local variable shadows the static field of
                                // the same name.
                                TodayFragment.userDetailInfo = userDetailInfo;
                                getHealth();
                                break;
                            }
                        }
                    }
                }
            } else if (ACTION_REFRESH_HEALTH.equals(intent.getAction())) {
                // Re-requests records for the current user, and does nothing if no user is set.
                getHealth();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both actions go to the same receiver. The context it is registered on is the one
        // onDetach unregisters from.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REFRESH_HEALTH);
        intentFilter.addAction(ACTION_REFRESH_HEALTH_FROM_USER_DETAIL);
        context.registerReceiver(receiver, intentFilter);
        // Clearing the selection makes the next findUser pick the logged-in user again.
        currentUserId = -1;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        currentUserId = -1;
        // Pairs with the registration in onAttach. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(receiver);
    }

    @Override
    protected void initView() {
        viewSwitcher = (ViewSwitcher) contentView.findViewById(R.id.viewSwitcher);
        scrollView = (ScrollView) contentView.findViewById(R.id.scrollView);
        bottomLayout = (LinearLayout) contentView.findViewById(R.id.bottom);
        titleImg = (ImageView) contentView.findViewById(R.id.left);
        title_msg_0 = (TextView) contentView.findViewById(R.id.title_msg_0);
        title_msg_1 = (TextView) contentView.findViewById(R.id.title_msg_1);
        loading = new LoadingDialog(activity);
        // Both buttons open the edit screen with the current user wrapped in a Bundle under the
        // same key. That user may still be null if no role response has matched yet.
        contentView.findViewById(R.id.inputSign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(App.getCtx(), HealthEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, userDetailInfo);
                intent.putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);
                startActivity(intent);
            }
        });
        contentView.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(App.getCtx(), HealthEditActivity.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, userDetailInfo);
                intent.putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);

                startActivity(intent);
            }
        });
        // The ranges are parsed before any data arrives, so checkValue has them on the first fill.
        initExceptionSize();
        // View.setOnScrollChangeListener exists only from API 23. Below that,
        // onScrollChangeListener stays null, and every later use of it is guarded by the same
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onScrollChangeListener = new LineOnScrollChangeListener();
            scrollView.setOnScrollChangeListener(onScrollChangeListener);
        }
    }

    /**
     * Reads five string arrays of lower and upper bounds. Float.parseFloat throws
     * NumberFormatException on a non-numeric entry, which would abort initView.
     */
    private void initExceptionSize() {
        String[] bo_size = App.getCtx().getResources().getStringArray(R.array.bo_exception_size);
        String[] hb_size = App.getCtx().getResources().getStringArray(R.array.hb_exception_size);
        String[] bg_size = App.getCtx().getResources().getStringArray(R.array.bg_exception_size);
        String[] bt_size = App.getCtx().getResources().getStringArray(R.array.bt_exception_size);
        String[] cc_size = App.getCtx().getResources().getStringArray(R.array.cc_exception_size);

        //只有完整的范围设置（长度为2）才会生效
        if (bo_size.length == 2) {
            bo_exceptionSize[0] = Float.parseFloat(bo_size[0]);
            bo_exceptionSize[1] = Float.parseFloat(bo_size[1]);
        }
        if (hb_size.length == 2) {
            hb_exceptionSize[0] = Float.parseFloat(hb_size[0]);
            hb_exceptionSize[1] = Float.parseFloat(hb_size[1]);
        }
        if (bg_size.length == 2) {
            bg_exceptionSize[0] = Float.parseFloat(bg_size[0]);
            bg_exceptionSize[1] = Float.parseFloat(bg_size[1]);
        }
        if (bt_size.length == 2) {
            bt_exceptionSize[0] = Float.parseFloat(bt_size[0]);
            bt_exceptionSize[1] = Float.parseFloat(bt_size[1]);
        }
        if (cc_size.length == 2) {
            cc_exceptionSize[0] = Float.parseFloat(cc_size[0]);
            cc_exceptionSize[1] = Float.parseFloat(cc_size[1]);
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The dialog shown here is dismissed on the health response, on an empty user list, or on
        // an error response.
        loading.show();
        getUserRole();
    }

    @Override
    protected void checkUserVisibleHint(boolean visible) {
        super.checkUserVisibleHint(visible);
        // Each time the page becomes visible the user list is fetched again, this time without the
        // loading dialog.
        if (visible) {
            ((MainActivity) activity).setTitle(getString(R.string.health));
            getUserRole();
        }
    }

    private void getUserRole() {
        // The response arrives later in onMessage under CMD_GET_USER_ROLE.
        TJProtocol.getInstance(App.getCtx()).getUserRole(CMD_GET_USER_ROLE);
    }

    private void getHealth() {
        if (userDetailInfo != null) {
            // The id sent depends on getRelyn(): 0 selects getUserId(), and any other value
            // selects getId(). Without a selected user no request is sent.
            int userId = userDetailInfo.getRelyn() == 0 ? userDetailInfo.getUserId() : userDetailInfo.getId();
            TJProtocol.getInstance(App.getCtx()).getCopdHealth(userId);
        }
    }

    /**
     * Builds the chart rows on first use and afterwards only refreshes their data, so row views,
     * click listeners and shaders are created once. Both branches show a row's newest value only
     * when it is positive and recorded today, then let checkValue color it and possibly clear
     * flag.
     */
    private void fillBottomLinesData() {
        // Reset before the rows are checked, because checkValue only ever sets it to false.
        flag = true;
        if (bottomLayout.getChildCount() == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Drops charts registered on an earlier build before the new lines are added.
                onScrollChangeListener.clearLines();
            }
            List<ChartBean> data = null;
            for (int i = 0; i < units.length; i++) {
                View view = View.inflate(activity, R.layout.item_line, null);
                ImageView img = (ImageView) view.findViewById(R.id.img);
                TextView key = (TextView) view.findViewById(R.id.key);
                TextView value = (TextView) view.findViewById(R.id.value);
                TextView unit = (TextView) view.findViewById(R.id.unit);
                BeizerCurveLine line = (BeizerCurveLine) view.findViewById(R.id.line);
                img.setImageResource(imgs[i]);
                key.setText(keys[i]);
                unit.setText(units[i]);
                bottomLayout.addView(view);
                // The tag is the row index, which onClick maps to a record type.
                view.setTag(i);
                view.setOnClickListener(this);

                BeizerCurveLine.CurveLineBuilder curveLineBuilder = new BeizerCurveLine.CurveLineBuilder();
                line.setCoverLineWidth(3.5f).setMaxXNum(6).setHintLineShowState(false).setFillState(false);
                setCoverLineShader(line, i);
                // getBezierLineData also stores this row's newest value in currentHealthMap. The
                // list is sorted by time, so its last element is the newest reading.
                data = getBezierLineData(line, i);
                if (data.size() > 0) {
                    float yValue = data.get(data.size() - 1).y;
                    if (yValue <= 0f) {
                        value.setText("");
                    } else {
                        // Both sides are formatted as yyyy-MM-dd, so the value shows only when the
                        // newest reading falls on today's calendar day. A reading from yesterday
                        // leaves the text blank.
                        if (DateFormatUtil.getDateFromMillis(String.valueOf(System.currentTimeMillis()), "yyyy-MM-dd")
                                .equals(DateFormatUtil.getDateFromMillis(String.valueOf(data.get(data.size() - 1).millis), "yyyy-MM-dd"))) {
                            value.setText(String.valueOf(yValue));
                        } else {
                            value.setText("");
                        }
                    }
                    // checkValue runs even when the text was blanked, so a stale or zero reading
                    // outside its range still sets flag to false.
                    checkValue(value, yValue, i);
                } else {
                    value.setText("");
                }
                curveLineBuilder.builder(data, lineColor[i], lineColor[i]);
                curveLineBuilder.build(line);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    onScrollChangeListener.addChart(line);
                } else {
                    // Below API 23 there is no scroll listener, so each line is started here
                    // instead of being added to it.
                    line.lowBuildVersionSdkStart();
                }
            }
            // data holds the list from the last loop iteration, so setImage's today check uses the
            // final row's newest reading.
            setImage(flag, data);
        } else {
            List<ChartBean> data = null;
            // Existing rows are reused in order, so child index i matches type position i.
            for (int i = 0; i < bottomLayout.getChildCount(); i++) {
                View view = bottomLayout.getChildAt(i);
                BeizerCurveLine line = (BeizerCurveLine) view.findViewById(R.id.line);
                data = getBezierLineData(line, i);
                // Replaces the chart points in place. The shader and colors set on the first build
                // stay.
                line.refreshData(data);
                if (data.size() > 0) {
                    TextView value = (TextView) bottomLayout.getChildAt(i).findViewById(R.id.value);
                    float yValue = data.get(data.size() - 1).y;
                    if (yValue <= 0f) {
                        value.setText("");
                    } else {
                        if (DateFormatUtil.getDateFromMillis(String.valueOf(System.currentTimeMillis()), "yyyy-MM-dd")
                                .equals(DateFormatUtil.getDateFromMillis(String.valueOf(data.get(data.size() - 1).millis), "yyyy-MM-dd"))) {
                            value.setText(String.valueOf(yValue));
                        } else {
                            value.setText("");
                        }
                    }
                    checkValue(value, yValue, i);
                } else {
                    ((TextView) bottomLayout.getChildAt(i).findViewById(R.id.value)).setText("");
                }
            }
            setImage(flag, data);
        }
    }

    /**
     * Compares a row's value with that row's [lower, upper] range. Outside either bound, the text
     * turns orange and flag is cleared; inside, the normal text color is restored. For example, if
     * a range were 35.0 to 37.5, then 38.2 is above the upper bound and turns orange. Indexes
     * outside 0-4 change nothing.
     */
    private void checkValue(TextView value, float yValue, int i) {
        switch (i) {
            case 0:
                if (yValue < bo_exceptionSize[0] || yValue > bo_exceptionSize[1]) {
                    flag = false;
                    value.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.main_orange));
                } else {
                    value.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.text_color_1));
                }
                break;
            case 1:
                if (yValue < hb_exceptionSize[0] || yValue > hb_exceptionSize[1]) {
                    flag = false;
                    value.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.main_orange));
                } else {
                    value.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.text_color_1));
                }
                break;
            case 2:
                if (yValue < bg_exceptionSize[0] || yValue > bg_exceptionSize[1]) {
                    flag = false;
                    value.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.main_orange));
                } else {
                    value.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.text_color_1));
                }
                break;
            case 3:
                if (yValue < bt_exceptionSize[0] || yValue > bt_exceptionSize[1]) {
                    flag = false;
                    value.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.main_orange));
                } else {
                    value.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.text_color_1));
                }
                break;
            case 4:
                if (yValue < cc_exceptionSize[0] || yValue > cc_exceptionSize[1]) {
                    flag = false;
                    value.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.main_orange));
                } else {
                    value.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.text_color_1));
                }
                break;
        }
    }

    /**
     * Chooses the header face and two lines of text. A null or empty list goes straight to the
     * flag check. When flag is false, the unhappy face and the contact-doctor text appear. The
     * user's name is prefixed only when a user with a non-empty name is set.
     */
    private void setImage(boolean flag, List<ChartBean> data) {
        //最后一个数据的时间不是今天时，不按异常状态提示
        if (data != null && data.size() > 0 && !DateFormatUtil.getDateFromMillis(String.valueOf(System.currentTimeMillis()), "yyyy-MM-dd")
                .equals(DateFormatUtil.getDateFromMillis(String.valueOf(data.get(data.size() - 1).millis), "yyyy-MM-dd"))) {
            titleImg.setImageResource(R.mipmap.happy);
            String str = userDetailInfo != null && !TextUtils.isEmpty(userDetailInfo.getUserName())
                    ? userDetailInfo.getUserName() + "今天身体很好"
                    : "今天身体很好";
            title_msg_0.setText(str);
            title_msg_1.setText("请继续保持哦~ ");
            return;
        }
        if (flag) {
            titleImg.setImageResource(R.mipmap.happy);
            String str = userDetailInfo != null && !TextUtils.isEmpty(userDetailInfo.getUserName())
                    ? userDetailInfo.getUserName() + "今天身体很好"
                    : "今天身体很好";
            title_msg_0.setText(str);
            title_msg_1.setText("请继续保持哦~");
        } else {
            titleImg.setImageResource(R.mipmap.unhappy);
            String str = userDetailInfo != null && !TextUtils.isEmpty(userDetailInfo.getUserName())
                    ? userDetailInfo.getUserName() + "今天状态不佳"
                    : "今天状态不佳";
            title_msg_0.setText(str);
            title_msg_1.setText("您可以联系您的医生咨询情况");
        }
    }


    @Override
    public void onClick(View v) {
        // Only row views get this listener, and their tag is the row index. Positions 0-4 map to
        // bo, hb, bg, bt and cc; any other index opens the detail screen without a type extra.
        int position = (int) v.getTag();
        Intent intent = new Intent(activity, HealthDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, userDetailInfo);
        intent.putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);
        switch (position) {
            case 0:
                intent.putExtra(HealthDetailActivity.HEALTH_TYPE, "bo");
                break;
            case 1:
                intent.putExtra(HealthDetailActivity.HEALTH_TYPE, "hb");
                break;
            case 2:
                intent.putExtra(HealthDetailActivity.HEALTH_TYPE, "bg");
                break;
            case 3:
                intent.putExtra(HealthDetailActivity.HEALTH_TYPE, "bt");
                break;
            case 4:
                intent.putExtra(HealthDetailActivity.HEALTH_TYPE, "cc");
                break;
            default:
                break;
        }
        startActivity(intent);
    }

    @Override
    public void onMessage(ResponseInfo info) {
        super.onMessage(info);
        // Code 0 means success. Any other code dismisses the dialog and toasts the error text from
        // the response.
        if (info.getCode() == 0) {
            if (CMD_GET_USER_ROLE.equals(info.getCmd())) {
                // Kept so the user-detail broadcast can check ids against it.
                userDetailInfoList = info.getDetailInfos();
                if (userDetailInfoList != null && userDetailInfoList.size() > 0) {
                    // findUser returns null when no entry matches, and getHealth then sends
                    // nothing.
                    userDetailInfo = findUser(userDetailInfoList);
                    getHealth();
                } else {
                    loading.dismiss();
                    viewSwitcher.setDisplayedChild(0);
                    // Clears the shared latest values, so getCurrentHealthMap reports nothing for
                    // an empty user list.
                    if (currentHealthMap != null) {
                        currentHealthMap.clear();
                    }
                }
                // Sent after every successful role response, whether the list is empty or not,
                // carrying the selected id and the raw list. The cast requires the list from
                // getDetailInfos to be Serializable; otherwise it throws ClassCastException.
                Intent intent = new Intent();
                intent.setAction(MainActivity.ACTION);
                intent.putExtra(Prefs.KEY_COPD_INFO_INDEX, currentUserId);
                Bundle bundle = new Bundle();
                bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, (Serializable) info.getDetailInfos());
                intent.putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);
                activity.sendBroadcast(intent);
            } else if (TJProtocol.GET_HEALTH.equals(info.getCmd())) {
                loading.dismiss();
                if (info.getHealthRecords() != null && info.getHealthRecords().size() != 0) {
                    // The main title is emptied when records exist. It shows the user's name only
                    // when the record list is empty.
                    if (userDetailInfo != null) {
                        ((MainActivity) activity).setMainTitle("");
                    }
                    viewSwitcher.setDisplayedChild(1);
                    // Records must be grouped first, since fillBottomLinesData reads the per-type
                    // maps that delthWithData refills.
                    delthWithData(info.getHealthRecords());
                    fillBottomLinesData();
                } else {
                    viewSwitcher.setDisplayedChild(0);
                    if (currentHealthMap != null) {
                        currentHealthMap.clear();
                    }
                    if (userDetailInfo != null) {
                        ((MainActivity) activity).setMainTitle(userDetailInfo.getUserName());
                    }
                }
            }
        } else {
            loading.dismiss();
            ToastUtil.showToast(activity, info.getError());
        }
    }

    /**
     * With no current selection, compares the logged-in id stored in Prefs under KEY_USER_ID
     * (default 0) against each getUserId and remembers the match's getId as currentUserId. With a
     * selection, matches getId against currentUserId and marks that entry selected. The first
     * match wins, and null is returned when nothing matches.
     */
    private UserDetailInfo findUser(List<UserDetailInfo> detailInfoList) {
        UserDetailInfo userDetailInfo = null;
        Prefs prefs = Prefs.getInstance(activity);
        int userId = prefs.getInt("KEY_USER_ID", 0);
        if (currentUserId == -1) {
            for (int i = 0; i < detailInfoList.size(); i++) {
                if (detailInfoList.get(i).getUserId() == userId) {
                    userDetailInfo = detailInfoList.get(i);
                    currentUserId = userDetailInfo.getId();
                    break;
                }
            }
        } else {
            for (int i = 0; i < detailInfoList.size(); i++) {
                if (detailInfoList.get(i).getId() == currentUserId) {
                    userDetailInfo = detailInfoList.get(i);
                    userDetailInfo.setSelected(true);
                    break;
                }
            }
        }
        return userDetailInfo;
    }

    /**
     * Splits records by type code, dropping unknown codes, then keeps one record per type per
     * calendar day: the one with the largest timestamp. For example, two bo records on the same
     * day at 08:00 and 20:00 leave only the 20:00 one under that day's key. An equal timestamp
     * keeps the record seen first.
     */
    private void delthWithData(List<HealthRecord> healthRecords) {
        // Null is treated as an empty list, which leaves all five maps empty.
        if (healthRecords == null) {
            loading.dismiss();
            healthRecords = new ArrayList<>();
        }
        List<HealthRecord> bo = new ArrayList<>();
        List<HealthRecord> hb = new ArrayList<>();
        List<HealthRecord> bg = new ArrayList<>();
        List<HealthRecord> bt = new ArrayList<>();
        List<HealthRecord> cc = new ArrayList<>();
        for (int i = 0; i < healthRecords.size(); i++) {
            if ("bo".equals(healthRecords.get(i).getType())) {
                bo.add(healthRecords.get(i));
            } else if ("hb".equals(healthRecords.get(i).getType())) {
                hb.add(healthRecords.get(i));
            } else if ("bg".equals(healthRecords.get(i).getType())) {
                bg.add(healthRecords.get(i));
            } else if ("bt".equals(healthRecords.get(i).getType())) {
                bt.add(healthRecords.get(i));
            } else if ("cc".equals(healthRecords.get(i).getType())) {
                cc.add(healthRecords.get(i));
            }
        }

        // Maps are cleared rather than replaced, so no entries from a previous user or request
        // survive.
        if (bo_map == null) {
            bo_map = new HashMap<>();
        } else {
            bo_map.clear();
        }
        if (hb_map == null) {
            hb_map = new HashMap<>();
        } else {
            hb_map.clear();
        }
        if (bg_map == null) {
            bg_map = new HashMap<>();
        } else {
            bg_map.clear();
        }
        if (bt_map == null) {
            bt_map = new HashMap<>();
        } else {
            bt_map.clear();
        }
        if (cc_map == null) {
            cc_map = new HashMap<>();
        } else {
            cc_map.clear();
        }
        //找出每天最新的数据（一天之内有可能有多次）
        for (int i = 0; i < bo.size(); i++) {
            // The key is the record date parsed to millis and reformatted as yyyy-MM-dd, so all
            // readings from one day share a key.
            String date = DateFormatUtil.getDateFromMillis(String.valueOf(DateFormatUtil.getMillisFromDate(bo.get(i).getDate())), "yyyy-MM-dd");
            if (bo_map.containsKey(date)) {
                long millis = DateFormatUtil.getMillisFromDate(bo_map.get(date).getDate());
                if (DateFormatUtil.getMillisFromDate(bo.get(i).getDate()) > millis) {
                    bo_map.put(date, bo.get(i));
                }
            } else {
                bo_map.put(date, bo.get(i));
            }
        }
        for (int i = 0; i < hb.size(); i++) {
            String date = DateFormatUtil.getDateFromMillis(String.valueOf(DateFormatUtil.getMillisFromDate(hb.get(i).getDate())), "yyyy-MM-dd");
            if (hb_map.containsKey(date)) {
                long millis = DateFormatUtil.getMillisFromDate(hb_map.get(date).getDate());
                if (DateFormatUtil.getMillisFromDate(hb.get(i).getDate()) > millis) {
                    hb_map.put(date, hb.get(i));
                }
            } else {
                hb_map.put(date, hb.get(i));
            }
        }
        for (int i = 0; i < bg.size(); i++) {
            String date = DateFormatUtil.getDateFromMillis(String.valueOf(DateFormatUtil.getMillisFromDate(bg.get(i).getDate())), "yyyy-MM-dd");
            if (bg_map.containsKey(date)) {
                long millis = DateFormatUtil.getMillisFromDate(bg_map.get(date).getDate());
                if (DateFormatUtil.getMillisFromDate(bg.get(i).getDate()) > millis) {
                    bg_map.put(date, bg.get(i));
                }
            } else {
                bg_map.put(date, bg.get(i));
            }
        }
        for (int i = 0; i < bt.size(); i++) {
            String date = DateFormatUtil.getDateFromMillis(String.valueOf(DateFormatUtil.getMillisFromDate(bt.get(i).getDate())), "yyyy-MM-dd");
            if (bt_map.containsKey(date)) {
                long millis = DateFormatUtil.getMillisFromDate(bt_map.get(date).getDate());
                if (DateFormatUtil.getMillisFromDate(bt.get(i).getDate()) > millis) {
                    bt_map.put(date, bt.get(i));
                }
            } else {
                bt_map.put(date, bt.get(i));
            }
        }
        for (int i = 0; i < cc.size(); i++) {
            String date = DateFormatUtil.getDateFromMillis(String.valueOf(DateFormatUtil.getMillisFromDate(cc.get(i).getDate())), "yyyy-MM-dd");
            if (cc_map.containsKey(date)) {
                long millis = DateFormatUtil.getMillisFromDate(cc_map.get(date).getDate());
                if (DateFormatUtil.getMillisFromDate(cc.get(i).getDate()) > millis) {
                    cc_map.put(date, cc.get(i));
                }
            } else {
                cc_map.put(date, cc.get(i));
            }
        }
    }

    /**
     * Gives each row's curve a two-color gradient, from its solid color to a translucent variant.
     * Positions outside 0-4 leave the line unchanged. It calls getContext(), so it must run while
     * the fragment is attached.
     */
    public void setCoverLineShader(BeizerCurveLine line, int position) {
        switch (position) {
            case 0:
                line.setCoverLineShader(new int[]{ContextCompat.getColor(getContext(), R.color.line_yellow), ContextCompat.getColor(getContext(), R.color.line_yellow_alpha)});
                break;
            case 1:
                line.setCoverLineShader(new int[]{ContextCompat.getColor(getContext(), R.color.line_red), ContextCompat.getColor(getContext(), R.color.line_red0_alpha)});
                break;
            case 2:
                line.setCoverLineShader(new int[]{ContextCompat.getColor(getContext(), R.color.line_violet), ContextCompat.getColor(getContext(), R.color.line_violet_alpha)});
                break;
            case 3:
                line.setCoverLineShader(new int[]{ContextCompat.getColor(getContext(), R.color.line_blue), ContextCompat.getColor(getContext(), R.color.line_blue_alpha)});
                break;
            case 4:
                line.setCoverLineShader(new int[]{ContextCompat.getColor(getContext(), R.color.line_red0), ContextCompat.getColor(getContext(), R.color.line_red0_alpha)});
                break;
        }
    }

    /**
     * Turns one type's per-day map into chart points sorted oldest to newest, and stores the
     * newest value for this row. Each data string is divided by 10 through ArithTool.div with
     * scale 1, so a stored "365" becomes 36.5. An empty or missing map yields an empty list and a
     * null entry for the row.
     */
    private List<ChartBean> getBezierLineData(BeizerCurveLine line, int position) {
        List<ChartBean> data = new ArrayList<ChartBean>();
        // Cleared on the first row's call, so every row's latest value is put after it.
        if (currentHealthMap != null && position == 0) {
            currentHealthMap.clear();
        }
        Set<Map.Entry<String, HealthRecord>> map = null;
        if (position == 0 && bo_map != null && bo_map.size() > 0) {
            map = bo_map.entrySet();
        } else if (position == 1 && hb_map != null && hb_map.size() > 0) {
            map = hb_map.entrySet();
        } else if (position == 2 && bg_map != null && bg_map.size() > 0) {
            map = bg_map.entrySet();
        } else if (position == 3 && bt_map != null && bt_map.size() > 0) {
            map = bt_map.entrySet();
        } else if (position == 4 && cc_map != null && cc_map.size() > 0) {
            map = cc_map.entrySet();
        }
        // HashMap iteration order is unspecified, so the points are sorted afterwards.
        if (map != null) {
            for (Map.Entry<String, HealthRecord> entry : map) {
                long millis = DateFormatUtil.getMillisFromDate(entry.getValue().getDate());
                float value = (float) ArithTool.div(Float.parseFloat(entry.getValue().getData()), 10.0, 1);
                data.add(new ChartBean(line.parseDate(entry.getValue().getDate()), value, millis));
            }
        }
        Collections.sort(data, new Comparator<ChartBean>() {
            @Override
            public int compare(ChartBean o1, ChartBean o2) {
                // Returns only the sign of the long difference. Casting the difference to int
                // could flip the sign for large gaps.
                long compare = o1.millis - o2.millis;
                if (compare == 0) {
                    return 0;
                } else if (compare > 0) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
        if (currentHealthMap == null) {
            currentHealthMap = new HashMap<Integer, Float>();
        }
        if (data.size() > 0) {
            currentHealthMap.put(position, data.get(data.size() - 1).y);
        } else {
            currentHealthMap.put(position, null);
        }
        return data;
    }

    /**
     * Returns the shared map itself, so callers see later clears and updates. It is null until
     * getBezierLineData first runs.
     */
    public static Map<Integer, Float> getCurrentHealthMap() {
        return currentHealthMap;
    }

    /**
     * Never returns null: a new empty UserDetailInfo is returned when no user is set.
     */
    public static UserDetailInfo getCurrentUserDetailInfo() {
        return userDetailInfo == null ? new UserDetailInfo() : userDetailInfo;
    }
}
