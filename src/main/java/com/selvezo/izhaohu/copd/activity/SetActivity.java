/*
 * Shows the stored server URL in et_url. On save it stores the trimmed text and drops the
 * TJProtocol client so that the new address is used.
 */
package com.selvezo.izhaohu.copd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

/**
 * Hidden server address editor (debug builds only, from the login screen).
 */
public class SetActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        setTitle(R.string.server_address);
        final EditText url = findViewById(R.id.et_url);
        url.setText(Prefs.getInstance(App.getCtx()).getServerUrl());
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.getInstance(App.getCtx()).setServerUrl(url.getText().toString().trim());
                // The client reads the URL only when built, so the next request builds a new one.
                TJProtocol.getInstance(App.getCtx()).onDestroy();
                // Finishes without setting a result.
                finish();
            }
        });
    }
}
