/*
 * Forces a logout when broadcast: it clears the stored login, calls onDestroy on TJProtocol, and
 * restarts the login screen as the only task.
 */
package com.selvezo.izhaohu.copd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvezo.izhaohu.copd.activity.LoginActivity;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

/**
 * Receives the LOGOUT action: forgets the login and opens the login screen with the account
 * name filled in, closing every other screen.
 */
public class WatchDogReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Prefs prefs = Prefs.getInstance(context);
        // Read before clearTicket, which removes the user name.
        String userName = prefs.getUserName();
        prefs.clearTicket();
        TJProtocol.getInstance(context).onDestroy();

        Intent login = new Intent(context, LoginActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context, and CLEAR_TASK only
        // works together with it.
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        login.putExtra(Prefs.KEY_COPD_USER_NAME, userName);
        context.startActivity(login);
    }
}
