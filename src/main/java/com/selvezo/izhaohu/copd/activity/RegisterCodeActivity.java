/*
 * Second step of registration or password recovery. It asks TJProtocol for a verification code for
 * the phone number in the UserName extra and makes the user wait through a countdown before
 * resending. It checks the typed code with checkAuthCode. A successful check opens
 * RegisterPwdActivity with the user name, the code and the TYPE extra passed on unchanged. A
 * java.util.Timer drives the countdown, its task posts each tick to the UI thread, and onDestroy
 * cancels it.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.util.Utils;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterCodeActivity extends HeaderActivity implements View.OnClickListener {

    private EditText et;
    private String userName;
    private String code;

    private TextView tvSend;

    private Timer timer;
    /**
     * Starts one second above 60 s because each tick subtracts 1000 before showing anything; the
     * first tick runs at once and shows 60s.
     */
    private long millis = 60000 + 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_code);
        setTitle(R.string.code);
        userName = getIntent().getStringExtra("UserName");
        // With no user name, no views are bound and no clicks are wired.
        if (userName == null) return;
        et = findViewById(R.id.et_number);
        tvSend = findViewById(R.id.send);
        tvSend.setOnClickListener(this);
        findViewById(R.id.finish).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                sendAuthCode();
                break;
            case R.id.finish:
                code = et.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    Toast(getString(R.string.input_code));
                } else {
                    loading.show();
                    TJProtocol.getInstance(App.getCtx()).checkAuthCode(code, userName, TJProtocol.CHECK_AUTH_CODE);
                }
                break;
        }
    }

    private void sendAuthCode() {
        // Offline taps are ignored with no message, and the button stays enabled.
        if (!Utils.isNetworkAvailable(this)) {
            return;
        }
        if (timer == null) {
            timer = new Timer();
        }
        tvSend.setTextColor(ContextCompat.getColor(this, R.color.text_color_gray_3));
        // The button is disabled before the request, so repeated taps cannot start a second
        // countdown while one is running.
        tvSend.setEnabled(false);
        // The first tick runs immediately, then one every 1000 ms.
        timer.schedule(new Task(), 0, 1000);
        loading.show();
        TJProtocol.getInstance(App.getCtx()).getAuthCode(userName, TJProtocol.GET_AUTH_CODE);
    }

    private class Task extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: 61000 becomes 60000 and shows (60s). After 60 ticks it reaches
                    // 1000, which resets millis to 61000, re-enables the button and cancels this
                    // task, so the next send starts a full countdown.
                    millis = millis - 1000;
                    if (millis <= 1000) {
                        millis = 60 * 1000 + 1000;
                        tvSend.setEnabled(true);
                        tvSend.setText("重新发送");
                        tvSend.setTextColor(ContextCompat.getColor(App.getCtx(), R.color.main_blue));
                        // Cancels only this TimerTask, so the same Timer can schedule the next
                        // countdown.
                        cancel();
                    } else {
                        tvSend.setText("(" + (millis / 1000) + "s)重新发送");
                    }
                }
            });
        }
    }

    @Override
    public void onMessage(ResponseInfo resp) {
        super.onMessage(resp);
        if (resp.getCode() == 0) {
            // A delivered code only dismisses loading; the countdown keeps running.
            if (TJProtocol.GET_AUTH_CODE.equals(resp.getCmd())) {
                loading.dismiss();
            } else if (TJProtocol.CHECK_AUTH_CODE.equals(resp.getCmd())) {
                loading.dismiss();
                Intent intent = new Intent(App.getCtx(), RegisterPwdActivity.class);
                intent.putExtra("UserName", userName);
                intent.putExtra(RegisterPwdActivity.AUTH_CODE, code);
                // TYPE falls back to 0 when the Intent has none.
                intent.putExtra(RegisterPhoneActivity.TYPE, getIntent().getIntExtra(RegisterPhoneActivity.TYPE, 0));
                startActivity(intent);
            }
        } else {
            loading.dismiss();
            Toast(resp.getError());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending tick before it can touch views of a destroyed activity.
        if (timer != null) {
            timer.cancel();
        }
    }
}
