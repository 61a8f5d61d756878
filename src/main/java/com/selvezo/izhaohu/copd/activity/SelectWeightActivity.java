/*
 * Lets the user pick a body weight on a ruler and either stores it in the cached user detail info
 * before opening the height screen, or hands it back to the calling screen as a result. The
 * boolean extra read in onCreate picks the mode and the button label. The ruler listener writes
 * the shared value field, which the button handler later reads. A circular head portrait is also
 * loaded when a roles bundle came with the intent.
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
import com.selvezo.izhaohu.copd.util.ImageUtils;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.glide.GlideCircleTransform;
import com.selvezo.izhaohu.copd.view.chart.RulerView;

public class SelectWeightActivity extends HeaderActivity {
    /**
     * Last value reported by the ruler; stays 0 if the user presses the button before moving it.
     */
    private float value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_weight);
        setTitle(R.string.weight);
        final TextView result = findViewById(R.id.result);
        RulerView rulerView = findViewById(R.id.rulerView);
        rulerView.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                SelectWeightActivity.this.value = value;
                // The cast truncates only the label, e.g. 65.8 shows as "65KG" while the field
                // keeps 65.8.
                result.setText((int) value + "KG");
            }
        });

        TextView nextButton = findViewById(R.id.next);
        // A missing extra counts as false, so callers that do not set it get save-and-return mode.
        final boolean isNext = getIntent().getBooleanExtra(Prefs.KEY_HAVE_NEXT, false);
        if (isNext) {
            nextButton.setText(R.string.next);
        } else {
            nextButton.setText(R.string.save);
        }
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                //获取保存的用户信息
                if (isNext) {
                    // When nothing is cached yet a fresh object is made so the weight can still be
                    // stored.
                    UserDetailInfo info = (UserDetailInfo) Prefs.getInstance(App.getCtx()).getObject(Prefs.KEY_SAVE_USER_DETAIL_INFO);
                    if (info == null) {
                        info = new UserDetailInfo();
                    }
                    info.setWeight(value);
                    Prefs.getInstance(App.getCtx()).putObject(Prefs.KEY_SAVE_USER_DETAIL_INFO, info);
                    // Passes the same extras on so the height screen runs in the same mode with
                    // the same roles; the re-read flag is always true in this branch.
                    intent.putExtra(Prefs.KEY_IS_WEI_QUEZHEN, getIntent().getIntExtra(Prefs.KEY_IS_WEI_QUEZHEN, 0));
                    intent.putExtra(Prefs.KEY_HAVE_NEXT, getIntent().getBooleanExtra(Prefs.KEY_HAVE_NEXT, false));
                    intent.putExtra(Prefs.KEY_COPD_USER_ROLES, getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES));
                    intent.setClass(App.getCtx(), SelectHeightActivity.class);
                    startActivity(intent);
                } else {
                    // Result mode stores nothing; the float goes back under the key made from 1003
                    // as a string.
                    intent.putExtra(String.valueOf(1003), value);
                    setResult(RESULT_OK, intent);
                }
                // Runs in both branches, so this screen never stays on the back stack.
                finish();
            }
        });
        updateHeadPortrait();
    }

    private void updateHeadPortrait() {
        // Without a roles bundle no portrait is loaded and the image keeps its layout default.
        Bundle bundle = getIntent().getBundleExtra(Prefs.KEY_COPD_USER_ROLES);
        if (bundle != null) {
            UserDetailInfo info = (UserDetailInfo) Prefs.getInstance(App.getCtx()).getObject(Prefs.KEY_SAVE_USER_DETAIL_INFO);
            boolean isUser = bundle.getBoolean(Prefs.KEY_IS_USER);
            String gender = null;
            if (info != null) {
                gender = info.getGender();
            } else {
                // With no cached info the portrait falls back to the male defaults.
                gender = "M";
            }
            int id = 0;
            if (isUser) {
                id = Prefs.getInstance(this).getInt("KEY_USER_ID", 0);
            } else {
                id = -1000;
            }
            update(id, gender);
        }
    }

    private void update(int id, String gender) {
        // The URL gender is "M" for "M", null or empty, and "F" otherwise; the stored header flag
        // is the Glide signature, so changing it makes Glide load the image again instead of
        // reusing its cached copy.
        Glide.with(this).load(ImageUtils.getPortraitUrl(0, id, "M".equals(gender) ? "M" : (TextUtils.isEmpty(gender) ? "M" : "F"))).error("M".equals(gender) ? R.mipmap.men : R.mipmap.female).bitmapTransform(new GlideCircleTransform(this)).signature(new StringSignature(Prefs.getInstance(App.getCtx()).getString("KEY_USER_HEADER_IMAGE_FLAG", ""))).into((ImageView) findViewById(R.id.img));
    }

}
