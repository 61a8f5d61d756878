/*
 * Final step of registration or password recovery. It hashes the new password to a hex MD5 string
 * and sends it, with the phone number and the verified code, through TJProtocol.registerUser. TYPE
 * 0 uses REGISTER_USER and TYPE 1 uses FORGET_PASSWORD. On success it shows a toast and, 200 ms
 * later on the Handler, opens LoginActivity with the user name pre-filled. onDestroy clears the
 * Handler so a pending start cannot fire after the screen is gone.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.selvezo.common.util.Hex;
import com.selvezo.common.util.IOUtils;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RegisterPwdActivity extends HeaderActivity {

    private String userName;
    /**
     * Built while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Extra key RegisterCodeActivity uses to pass the verified code.
     */
    public static final String AUTH_CODE = "AUTH_CODE";
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_forget_pwd);
        setTitle(R.string.set_pwd);
        type = getIntent().getIntExtra(RegisterPhoneActivity.TYPE, 0);
        final EditText et = findViewById(R.id.et_number);
        userName = getIntent().getStringExtra("UserName");
        final String code = getIntent().getStringExtra(AUTH_CODE);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = et.getText().toString().trim();
                // Only emptiness is checked before hashing; the trimmed text is what gets hashed.
                if (TextUtils.isEmpty(password)) {
                    Toast(getString(R.string.input_pwd_size));
                    return;
                }
                try {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    String pwd = Hex.toHexString(digest.digest(IOUtils.toByteArrayQuietly(password)));
                    // The type picks the command, and the cmd in the reply tells onMessage which
                    // success toast to show.
                    if (type == 0) {
                        TJProtocol.getInstance(App.getCtx()).registerUser(userName, code, pwd, TJProtocol.REGISTER_USER);
                    } else if (type == 1) {
                        TJProtocol.getInstance(App.getCtx()).registerUser(userName, code, pwd, TJProtocol.FORGET_PASSWORD);
                    }
                    // Loading shows only after the request is sent. A NoSuchAlgorithmException
                    // skips it and is only logged.
                    loading.show();
                } catch (NoSuchAlgorithmException e) {
                    Log.d("sxt", "error===>" + e.getMessage());
                }
            }
        });
    }


    @Override
    public void onMessage(ResponseInfo resp) {
        super.onMessage(resp);
        if (resp.getCode() == 0) {
            if (TJProtocol.REGISTER_USER.equals(resp.getCmd())) {
                loading.dismiss();
                Toast("注册成功");
                // LoginActivity starts 200 ms later. This screen is not finished, so it stays on
                // the back stack.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(App.getCtx(), LoginActivity.class);
                        intent.putExtra(Prefs.KEY_COPD_USER_NAME, userName);
                        startActivity(intent);
                    }
                }, 200);
            } else if (resp.getCmd().equals(TJProtocol.FORGET_PASSWORD)) {
                loading.dismiss();
                Toast("密码修改成功");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(App.getCtx(), LoginActivity.class);
                        intent.putExtra(Prefs.KEY_COPD_USER_NAME, userName);
                        startActivity(intent);
                    }
                }, 200);
            }
        } else {
            loading.dismiss();
            Toast(resp.getError());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token matches every pending runnable, so neither delayed LoginActivity start can
        // fire after this screen is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
