/*
 * Screen for entering a new user name, shown under the user's current circular portrait. Save
 * trims the input; empty input only shows a toast and keeps the screen open, while any other text
 * is returned to the caller with RESULT_OK under the extra key "998" before the screen finishes.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.util.ImageUtils;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.glide.GlideCircleTransform;

public class UpdateUserNameActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user_name);
        setTitle(getString(R.string.header_name_update));
        final EditText et=findViewById(R.id.et_number);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s=et.getText().toString().trim();
                if(TextUtils.isEmpty(s)){
                    Toast("请填写姓名");
                }else {
                    Intent intent = new Intent();
                    // The caller has to read the name with the same string key, "998".
                    intent.putExtra(String.valueOf(998), s);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // Unlike the picture screen, a missing gender defaults to "", which loads the "M" portrait
        // URL but falls back to the female drawable.
        String gender = Prefs.getInstance(this).getString("KEY_GENDER", "");
        int userId = Prefs.getInstance(UpdateUserNameActivity.this).getInt("KEY_USER_ID", 0);

        update(userId,gender);
    }

    /**
     * Uses the same gender mapping and shared image-flag signature as UpdateUserImgActivity, so a
     * new upload also refreshes the portrait here.
     */
    private void update(int userId, String gender) {
        Glide.with(UpdateUserNameActivity.this)
                .load(ImageUtils.getPortraitUrl(0, userId, "M".equals(gender) || TextUtils.isEmpty(gender) ? "M" : "F"))
                .error("M".equals(gender) ? R.mipmap.men : R.mipmap.female)
                .bitmapTransform(new GlideCircleTransform(UpdateUserNameActivity.this))
                .signature(new StringSignature(Prefs.getInstance(App.getCtx()).getString("KEY_USER_HEADER_IMAGE_FLAG", "")))
                .into((ImageView) findViewById(R.id.img));
    }
}
