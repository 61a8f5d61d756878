/*
 * Fetches the user's own detail record when opened, then keeps it in the info field for the life
 * of the screen. Each editor's result comes back through onActivityResult, is written into info,
 * redrawn and sent to the server as a full save. A portrait result only reloads the image.
 * TJProtocol replies reach onMessage, which handles only those whose cmd equals one of the two
 * strings built from this class name.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.ArithTool;
import com.selvezo.izhaohu.copd.util.ImageUtils;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.glide.GlideCircleTransform;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

/**
 * The user's own details. Portrait, name, weight and height open their edit screens; each value
 * that comes back is saved at once for the user's own record (relyn 0).
 */
public class BasicInfoActivity extends HeaderActivity implements View.OnClickListener {

    /**
     * Request codes double as the result extra keys: each editor returns its value under
     * String.valueOf(code), so a new name comes back under "998".
     */
    private final int REQUEST_IMG = 1000;
    private final int REQUEST_NAME = 998;
    private final int REQUEST_WEIGHT = 1003;
    private final int REQUEST_HEIGHT = 1004;

    /**
     * The same string tags the request and filters the reply, so a reply tagged by another screen
     * never matches here.
     */
    private final String CMD_GET_USER_DETAIL = getClass().getName() + TJProtocol.GET_USER_DETAIL;
    private final String CMD_SAVE_USER_DETAIL = getClass().getName() + TJProtocol.SAVE_USER_DETAIL;

    /**
     * Stays null until the get reply arrives. onClick refuses edits while it is null, so
     * onActivityResult can use it without a check.
     */
    private UserDetailInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_info);
        setTitle(R.string.basic_info);
        findViewById(R.id.portrait_layout).setOnClickListener(this);
        findViewById(R.id.name_layout).setOnClickListener(this);
        findViewById(R.id.weight_layout).setOnClickListener(this);
        findViewById(R.id.height_layout).setOnClickListener(this);
        // The dialog stays up until onMessage sees a reply for either cmd, success or failure.
        loading.show();
        TJProtocol.getInstance(App.getCtx()).getUserDetailInfo(CMD_GET_USER_DETAIL);
    }

    @Override
    public void onClick(View v) {
        // Nothing to edit until the details have arrived.
        if (info == null) {
            return;
        }
        // Built on every click but only the weight and height editors receive it.
        Bundle bundle = new Bundle();
        bundle.putBoolean(Prefs.KEY_IS_USER, true);
        switch (v.getId()) {
            case R.id.portrait_layout:
                startActivityForResult(new Intent(this, UpdateUserImgActivity.class), REQUEST_IMG);
                break;
            case R.id.name_layout:
                startActivityForResult(new Intent(this, UpdateUserNameActivity.class), REQUEST_NAME);
                break;
            case R.id.weight_layout:
                // Without KEY_HAVE_NEXT the screen edits and returns the value. The bundle only
                // makes it show the user's portrait.
                startActivityForResult(new Intent(this, SelectWeightActivity.class)
                        .putExtra(Prefs.KEY_COPD_USER_ROLES, bundle), REQUEST_WEIGHT);
                break;
            case R.id.height_layout:
                startActivityForResult(new Intent(this, SelectHeightActivity.class)
                        .putExtra(Prefs.KEY_COPD_USER_ROLES, bundle), REQUEST_HEIGHT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves info and the server untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_IMG:
                // The upload changed KEY_USER_HEADER_IMAGE_FLAG, so this load skips the cache.
                updateHeadPortrait();
                return;
            case REQUEST_NAME:
                // Values go into info before the save. A failed save only shows the error, so info
                // keeps the edited value.
                info.setUserName(data.getStringExtra(String.valueOf(REQUEST_NAME)));
                break;
            case REQUEST_WEIGHT:
                // A missing extra reads as 0, which show() renders as empty weight and empty BMI.
                info.setWeight(data.getFloatExtra(String.valueOf(REQUEST_WEIGHT), 0));
                break;
            case REQUEST_HEIGHT:
                info.setHeight(data.getFloatExtra(String.valueOf(REQUEST_HEIGHT), 0));
                break;
            default:
                return;
        }
        // Redraws first so the new value is visible while the save request runs.
        show();
        loading.show();
        // The save resends every field of info, not only the edited one, with 0 as the first
        // argument.
        TJProtocol.getInstance(App.getCtx()).saveUserDetailInfo(0, info.getUserId(),
                info.getEducation(), info.getGender(), info.getPhone(), info.getIdCard(),
                info.getWeight(), info.getTel(), info.getUserName(), info.getAge(),
                info.getHeight(), null, CMD_SAVE_USER_DETAIL);
    }

    @Override
    public void onMessage(ResponseInfo responseInfo) {
        super.onMessage(responseInfo);
        // Both cmds share the dismiss and error path; isGet decides what success means.
        boolean isGet = CMD_GET_USER_DETAIL.equals(responseInfo.getCmd());
        if (!isGet && !CMD_SAVE_USER_DETAIL.equals(responseInfo.getCmd())) {
            return;
        }
        loading.dismiss();
        // On any non-zero code the error text is shown and info keeps its previous value.
        if (responseInfo.getCode() != 0) {
            Toast(responseInfo.getError());
        } else if (isGet) {
            info = responseInfo.getUserDetailInfo();
            // A user with no details yet gets an empty record of their own.
            if (info == null) {
                info = new UserDetailInfo();
                // The id comes from the stored KEY_USER_ID, or 0 when none is stored.
                info.setUserId(Prefs.getInstance(App.getCtx()).getInt("KEY_USER_ID", 0));
            }
            show();
        } else {
            Toast(getString(R.string.save_successful));
        }
    }

    /**
     * Fills every field from info. Blank or non-positive values show as empty text.
     */
    private void show() {
        ((TextView) findViewById(R.id.user_name)).setText(TextUtils.isEmpty(info.getUserName())
                ? Prefs.getInstance(App.getCtx()).getUserName() : info.getUserName());
        // Only "M" and "F" get a label. Weight and height are cut to whole numbers for display, so
        // 65.8 shows as 65KG. BMI uses the exact values: 65.8 kg at 170 cm gives 658000 / 28900 ≈
        // 22.77, which ArithTool.div returns to one decimal place.
        String gender = info.getGender();
        ((TextView) findViewById(R.id.user_sex)).setText("M".equals(gender) ? getString(R.string.male)
                : ("F".equals(gender) ? getString(R.string.female) : ""));
        // An age of "0" means unknown, as in MainActivity.
        String age = info.getAge();
        ((TextView) findViewById(R.id.user_age)).setText(TextUtils.isEmpty(age) || "0".equals(age) ? "" : age + "岁");
        ((TextView) findViewById(R.id.user_weight)).setText(info.getWeight() > 0 ? (int) info.getWeight() + "KG" : "");
        ((TextView) findViewById(R.id.user_height)).setText(info.getHeight() > 0 ? (int) info.getHeight() + "CM" : "");
        // BMI = weight * 10000 / height², height in centimetres.
        double heightP2 = Math.pow(info.getHeight(), 2);
        ((TextView) findViewById(R.id.user_bmi)).setText(heightP2 > 0 && info.getWeight() > 0
                ? String.valueOf(ArithTool.div(info.getWeight() * 10000.0F, heightP2, 1)) : "");
        // The portrait is redrawn with the rest, using the gender just loaded into info.
        updateHeadPortrait();
    }

    private void updateHeadPortrait() {
        // An empty gender falls back to the stored one, as in MainActivity.
        String gender = info != null && !TextUtils.isEmpty(info.getGender()) ? info.getGender()
                : Prefs.getInstance(this).getString("KEY_GENDER", "");
        // Any non-empty gender other than "M" counts as female, for both the portrait URL and the
        // error image; an empty gender counts as male. The signature is the stored header-image
        // flag, so Glide reuses its cached image until that flag changes.
        Glide.with(this)
                .load(ImageUtils.getPortraitUrl(0, Prefs.getInstance(this).getInt("KEY_USER_ID", 0),
                        !"M".equals(gender) && !TextUtils.isEmpty(gender) ? "F" : "M"))
                .error(!"M".equals(gender) && !TextUtils.isEmpty(gender) ? R.mipmap.female : R.mipmap.men)
                .bitmapTransform(new GlideCircleTransform(this))
                .signature(new StringSignature(Prefs.getInstance(App.getCtx()).getString("KEY_USER_HEADER_IMAGE_FLAG", "")))
                .into((ImageView) findViewById(R.id.img));
    }
}
