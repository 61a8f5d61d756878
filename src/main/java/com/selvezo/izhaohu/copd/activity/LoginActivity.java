/*
 * Signs a user in through TJProtocol, or goes straight to MainActivity when Prefs already holds a
 * user name, a ticket and a positive account id. The login button checks both fields, hashes the
 * trimmed password to a hex MD5 string and sends it with the user name through TJProtocol.auth.
 * The loading indicator stays up until onMessage gets the reply. A successful AUTH reply writes
 * gender, ticket, account id, user id and a header-image flag to Prefs before MainActivity opens,
 * and that is what lets the next launch take the early exit. Register and forgotten-password taps
 * both open RegisterPhoneActivity, told apart by its TYPE extra.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvezo.common.util.Hex;
import com.selvezo.common.util.IOUtils;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.ToastUtil;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.security.MessageDigest;

public class LoginActivity extends HeaderActivity implements View.OnClickListener {
    /**
     * Filled from the typed field on each login attempt, or from the Intent extra after
     * registration. The local of the same name in onCreate reads Prefs and never touches this
     * field.
     */
    private String userName;
    /**
     * Hex MD5 digest of the trimmed password from the last login attempt.
     */
    private String userPwd;
    private EditText editTextUser;
    private EditText editTextPwd;
    private TextView loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showToolbar(false);
        setContentView(R.layout.activity_login_layout);
        String userName = Prefs.getInstance(LoginActivity.this).getUserName();
        String ticket = Prefs.getInstance(LoginActivity.this).getTicket();
        int accountId = Prefs.getInstance(LoginActivity.this).getAccountId();
        // The early exit needs all three saved values: a blank name or ticket, or an account id of
        // 0 or less, shows the login form instead. finish() plus return stops the rest of onCreate
        // from binding views on a screen that is closing.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(ticket) && accountId > 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        editTextUser = findViewById(R.id.edit_text_user);
        editTextPwd = findViewById(R.id.edit_text_pwd);
        findViewById(R.id.btn_login_confirm).setOnClickListener(this);
        findViewById(R.id.icon_login).setOnClickListener(new View.OnClickListener() {
            // count is the number of quick taps in the current run. millis is the time of the
            // previous tap and starts at 0, so the first tap always restarts the count.
            int count;
            long millis;
            @Override
            public void onClick(View v) {
                // Only debug builds react to this tap.
                if (!App.isDebug) {
                    return;
                }
                // A gap over 2000 ms restarts the count at 1, and each quicker tap adds one. For
                // example, taps at 0, 500, …, 4500 ms reach 10 on the tenth tap, which opens
                // SetActivity and resets the count to 0.
                if (System.currentTimeMillis() - millis > 2000) {
                    count = 1;
                } else {
                    count++;
                    if (count >= 10) {
                        count = 0;
                        startActivity(new Intent(LoginActivity.this, SetActivity.class));
                    }
                }
                millis = System.currentTimeMillis();
            }
        });
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.forget_pwd).setOnClickListener(this);
        // RegisterPwdActivity puts this extra after a registration or password reset, so only the
        // password is left to type.
        String look_copd_user_name = getIntent().getStringExtra(Prefs.KEY_COPD_USER_NAME);
        if (look_copd_user_name != null) {
            this.userName = look_copd_user_name;
            editTextUser.setText(look_copd_user_name);
            editTextPwd.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register:
                Intent registerIntent = new Intent(LoginActivity.this, RegisterPhoneActivity.class);
                // TYPE 0 starts registration and TYPE 1 starts password recovery, both in the same
                // phone-number screen.
                registerIntent.putExtra(RegisterPhoneActivity.TYPE, 0);
                startActivity(registerIntent);
                break;
            case R.id.forget_pwd:
                Intent forgetIntent = new Intent(LoginActivity.this, RegisterPhoneActivity.class);
                forgetIntent.putExtra(RegisterPhoneActivity.TYPE, 1);
                startActivity(forgetIntent);
                break;
            case R.id.btn_login_confirm:
                checkUserName();
                break;
        }
    }

    private void checkUserName() {
        userName = editTextUser.getText().toString().trim();
        String password = editTextPwd.getText().toString().trim();
        // An empty name is reported before an empty password, so each tap shows at most one toast.
        if (TextUtils.isEmpty(userName)) {
            ToastUtil.showToast(LoginActivity.this, getString(R.string.input_number));
            return;
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(LoginActivity.this, getString(R.string.input_pwd));
            return;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The password is trimmed before hashing, so leading and trailing spaces never count.
            // Any exception here is only logged, and loading is never shown.
            userPwd = Hex.toHexString(digest.digest(IOUtils.toByteArrayQuietly(password)));
            loading.show();
            TJProtocol.getInstance(App.getCtx()).auth(userName, userPwd);
        } catch (Exception e) {
            Log.d("sxt", "error===>" + e.getMessage());
        }
    }

    @Override
    public void onMessage(ResponseInfo resp) {
        // Code 0 means success. Any other code dismisses loading and shows the server's error
        // text, whatever the command was.
        if (resp.getCode() == 0) {
            // A successful reply to any other command is ignored and leaves loading as it is.
            if (resp.getCmd().equals(TJProtocol.AUTH)) {
                loading.dismiss();
                UserInfo user = resp.getUser();
                // If the reply has no user, nothing is written to Prefs, yet MainActivity still
                // opens.
                if (user != null) {
                    Prefs.getInstance(App.getCtx()).putString("KEY_GENDER", user.getGender());
                    Log.i("GENDER", "登录成功 , user.getGender () = " + user.getGender());
                    Prefs.getInstance(App.getCtx()).setTicket(user.getName(), resp.getTicket(), resp.getAccountId());
                    Prefs.getInstance(App.getCtx()).putInt("KEY_USER_ID", user.getId());
                    // The flag joins the user id just stored (0 if absent) with a dash and the
                    // current millis, so every login produces a new value such as 42-<millis>.
                    Prefs.getInstance(App.getCtx()).putString("KEY_USER_HEADER_IMAGE_FLAG", Prefs.getInstance(App.getCtx()).getInt("KEY_USER_ID", 0) + "-" + System.currentTimeMillis());
                }
                startActivity(new Intent(App.getCtx(), MainActivity.class));
                finish();
            }
        } else {
            loading.dismiss();
            ToastUtil.showToast(LoginActivity.this, resp.getError());
        }
    }


}
