/*
 * Lets the user pick a height on a ruler, shows it in centimetres along with a BMI computed from
 * the weight already saved in Prefs, and then takes one of two paths. With KEY_HAVE_NEXT set, it
 * stores the height in the saved user detail and moves on to SelectPhoneActivity. Otherwise it
 * returns the height to the caller as a result. The roles bundle from the intent is passed on
 * unchanged and also decides which portrait appears in the header image.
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
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.ArithTool;
import com.selvezo.izhaohu.copd.util.ImageUtils;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.glide.GlideCircleTransform;
import com.selvezo.izhaohu.copd.view.chart.RulerView;

public class SelectHeightActivity extends HeaderActivity {

    /**
     * Latest ruler reading, written by the ruler listener and read by the button handler; it stays
     * 0 if the ruler never reports a change before the click.
     */
    private float value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_height);
        setTitle(R.string.hight);
        final TextView bmi = findViewById(R.id.bmi);
        final TextView result = findViewById(R.id.result);
        ((RulerView) findViewById(R.id.rulerView)).setOnValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                SelectHeightActivity.this.value = value;
                result.setText(String.format("%sCM", (int) value));
                UserDetailInfo userDetailInfo = (UserDetailInfo) Prefs.getInstance(App.getCtx())
                        .getObject(Prefs.KEY_SAVE_USER_DETAIL_INFO);
                // BMI is refreshed only when a positive weight is stored; otherwise the BMI text
                // keeps whatever it showed before.
                if (userDetailInfo != null && userDetailInfo.getWeight() > 0) {
                    double heightP2 = Math.pow(value, 2);
                    // The check guards against a zero height, which would divide by zero.
                    if (heightP2 > 0) {
                        // Multiplying by 10000 turns cm² into m²: weight 70 at 175 cm gives 700000
                        // / 30625 ≈ 22.86, passed to ArithTool.div with scale 1.
                        bmi.setText(String.format("BMI:%s", ArithTool.div(userDetailInfo.getWeight() * 10000, heightP2, 1)));
                    }
                }
            }
        });

        final TextView next = findViewById(R.id.next);
        final boolean isNext = getIntent().getBooleanExtra(Prefs.KEY_HAVE_NEXT, false);
        if (isNext) {
            next.setText(R.string.next);
        } else {
            next.setText(R.string.save);
        }
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDetailInfo userDetailInfo = (UserDetailInfo) Prefs.getInstance(App.getCtx())
                        .getObject(Prefs.KEY_SAVE_USER_DETAIL_INFO);
                if (userDetailInfo == null) {
                    userDetailInfo = new UserDetailInfo();
                }
                Intent intent = new Intent();
                // In the flow, the height is saved to Prefs before moving on, and the three
                // incoming extras are copied so the next screen gets the same mode and roles.
                if (isNext) {
                    userDetailInfo.setHeight(value);
                    Prefs.getInstance(App.getCtx()).putObject(Prefs.KEY_SAVE_USER_DETAIL_INFO, userDetailInfo);
                    intent.putExtra(Prefs.KEY_IS_WEI_QUEZHEN,
                            getIntent().getIntExtra(Prefs.KEY_IS_WEI_QUEZHEN, 0));
                    intent.putExtra(Prefs.KEY_HAVE_NEXT, getIntent().getBooleanExtra(Prefs.KEY_HAVE_NEXT, false));
                    intent.putExtra(Prefs.KEY_COPD_USER_ROLES,
                            getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES));
                    intent.setClass(App.getCtx(), SelectPhoneActivity.class);
                    startActivity(intent);
                } else {
                    // In the non-flow case, the raw float is returned under the key "1004" and
                    // Prefs is not written here.
                    intent.putExtra(String.valueOf(1004), value);
                    setResult(RESULT_OK, intent);
                }
                // Both paths close this screen after handing off.
                finish();
            }
        });
        updateHeadPortrait();
    }


    /**
     * The portrait is loaded only when a roles bundle was passed. A user gets the stored
     * KEY_USER_ID (0 if missing), anyone else gets -1000, and the gender comes from the stored
     * detail or defaults to "M".
     */
    private void updateHeadPortrait() {
        Bundle userInfo = getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
        if (userInfo != null) {
            UserDetailInfo userDetailInfo = (UserDetailInfo) Prefs.getInstance(App.getCtx())
                    .getObject(Prefs.KEY_SAVE_USER_DETAIL_INFO);
            boolean isUser = userInfo.getBoolean(Prefs.KEY_IS_USER);
            String gender = (userDetailInfo != null) ? userDetailInfo.getGender() : "M";

            int id = isUser ?
                    Prefs.getInstance(this).getInt("KEY_USER_ID", 0) : -1000;
            update(id, gender);
        }
    }

    /**
     * An empty gender counts as "M" in the URL but picks the female fallback, because only an
     * exact "M" selects men. The signature built from KEY_USER_HEADER_IMAGE_FLAG makes Glide treat
     * a changed flag as a new image rather than reusing its cache.
     */
    private void update(int userId, String gender) {
        int errorId = "M".equals(gender) ? R.mipmap.men : R.mipmap.female;
        Glide.with(this).load(ImageUtils.getPortraitUrl(0, userId,
                ("M".equals(gender) || TextUtils.isEmpty(gender)) ? "M" : "F"))
                .error(errorId)
                .bitmapTransform(new GlideCircleTransform(this))
                .signature(new StringSignature(Prefs.getInstance(App.getCtx())
                        .getString("KEY_USER_HEADER_IMAGE_FLAG", "")))
                .into((ImageView) findViewById(R.id.img));
    }
}
