/*
 * First step of registration (TYPE 0) or password recovery (TYPE 1). It validates a typed phone
 * number and asks TJProtocol.checkUser about it, together with the type. A successful CHECK_USER
 * reply opens RegisterCodeActivity with the number as UserName and the same type.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.util.ToastUtil;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

public class RegisterPhoneActivity extends HeaderActivity {
    public static final String TYPE = "TYPE";
    /**
     * Eleven digits: a 1, then one of 3, 5, 7 or 8, then nine more. For example, 13812345678
     * matches and 12812345678 does not.
     */
    private final String phonePattern = "[1][3578]\\d{9}";
    private String userName;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone);
        // Defaults to 0. Any other value keeps the layout's title but is still passed on.
        type = getIntent().getIntExtra(TYPE, 0);
        if (type == 0) {
            setTitle(R.string.register2);
        } else if (type == 1) {
            setTitle(R.string.get_pwd);
        }
        final EditText et = findViewById(R.id.et_number);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in the field so onMessage forwards the exact number that was checked.
                userName = check(et);
                if (userName == null) return;
                loading.show();
                TJProtocol.getInstance(App.getCtx()).checkUser(userName, type);
            }
        });
    }

    @Nullable
    private String check(EditText et) {
        String number = et.getText().toString().trim();
        // Returns null after a toast for an empty or non-matching number. matches() must fit the
        // whole trimmed string, not just part of it.
        if (TextUtils.isEmpty(number)) {
            Toast(getString(R.string.input_phone_number));
            return null;
        } else if (!number.matches(phonePattern)) {
            ToastUtil.showToast(RegisterPhoneActivity.this, R.string.phone_number_is_error);
            return null;
        }
        return number;
    }

    @Override
    public void onMessage(ResponseInfo resp) {
        super.onMessage(resp);
        if (resp.getCode() == 0) {
            if (TJProtocol.CHECK_USER.equals(resp.getCmd())) {
                loading.dismiss();
                Intent intent = new Intent(App.getCtx(), RegisterCodeActivity.class);
                intent.putExtra("UserName", userName);
                intent.putExtra(TYPE, type);
                startActivity(intent);
            }
        } else {
            loading.dismiss();
            Toast(resp.getError());
        }
    }
}
