/*
 * Checks the inputs one at a time and shows only the first problem. The draft is kept in Prefs
 * under KEY_SAVE_USER_DETAIL_INFO rather than in the Intent. The screen finishes after starting
 * the weight step, so Back from there does not return here.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.view.ButtonGroup;

/**
 * First step of the details flow: sex, name and age go into a fresh draft, then the weight step
 * opens with the extras this screen received.
 */
public class SelectSexActivity extends HeaderActivity {

    /**
     * -1 until a sex is tapped: ButtonGroup reports index 0 before any click.
     */
    private int sexIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sex);
        setTitle(R.string.basic_info);
        final EditText name = findViewById(R.id.et_name);
        final EditText age = findViewById(R.id.et_age);
        ButtonGroup buttonGroup = findViewById(R.id.buttonGroup);
        buttonGroup.setText(getString(R.string.male), getString(R.string.female));
        buttonGroup.setOnCheckChangeListener(new ButtonGroup.OnCheckChangeListener() {
            @Override
            public void onCheckChanged(int index) {
                sexIndex = index;
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = name.getText().toString().trim();
                String userAge = age.getText().toString().trim();
                // Checked first, so when nothing is filled in the user sees the sex prompt, not
                // the name prompt.
                if (sexIndex == -1) {
                    Toast(R.string.sex_is_error);
                } else if (TextUtils.isEmpty(userName)) {
                    Toast(R.string.input_name);
                } else if (TextUtils.isEmpty(userAge)) {
                    Toast(R.string.input_age);
                } else {
                    UserDetailInfo info = new UserDetailInfo();
                    // Index 0 is the first label given to the ButtonGroup, male; any other index
                    // means female.
                    info.setGender(sexIndex == 0 ? "M" : "F");
                    info.setUserName(userName);
                    // Age is kept as the trimmed text; only emptiness is checked.
                    info.setAge(userAge);
                    // A new object each time, so no field from an earlier draft carries over.
                    Prefs.getInstance(App.getCtx()).putObject(Prefs.KEY_SAVE_USER_DETAIL_INFO, info);
                    Intent intent = new Intent(App.getCtx(), SelectWeightActivity.class);
                    intent.putExtras(getIntent());
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
