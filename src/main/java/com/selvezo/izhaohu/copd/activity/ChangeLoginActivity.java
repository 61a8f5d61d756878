/*
 * Displays the stored user name. On logout it clears the ticket, tears down the TJProtocol client
 * and starts LoginActivity as the only screen in a new task.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

/**
 * Shows the account logged in and logs it out, back to the login screen with the account filled
 * in.
 */
public class ChangeLoginActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_login);
        setTitle(R.string.change_login);
        // Read once at creation and captured by the click handler, so the login screen receives
        // exactly the name shown here.
        final String userName = Prefs.getInstance(App.getCtx()).getUserName();
        ((TextView) findViewById(R.id.user_name)).setText(userName);
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.getInstance(App.getCtx()).clearTicket();
                TJProtocol.getInstance(App.getCtx()).onDestroy();
                Intent intent = new Intent(App.getCtx(), LoginActivity.class);
                intent.putExtra(Prefs.KEY_COPD_USER_NAME, userName);
                // NEW_TASK together with CLEAR_TASK drops every existing screen, so Back from the
                // login screen cannot return to a logged-in screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
