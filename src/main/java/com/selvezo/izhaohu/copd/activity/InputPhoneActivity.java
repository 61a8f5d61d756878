/*
 * Reads the trimmed text from et_number and finishes with it as the result; an empty entry shows a
 * prompt and keeps the screen open.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;

/**
 * Asks for a phone number and returns it under SelectPhoneActivity.PHONE.
 */
public class InputPhoneActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_phone);
        setTitle(R.string.contact_phone);
        final EditText et = findViewById(R.id.et_number);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = et.getText().toString().trim();
                // Only emptiness is checked. Any other text is returned as typed, minus
                // surrounding spaces.
                if (TextUtils.isEmpty(number)) {
                    Toast(R.string.input_phone_number);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(SelectPhoneActivity.PHONE, number);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
