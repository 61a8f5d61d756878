/*
 * Shows the version name from Prefs. Sends trimmed feedback text to the server's FeedBack path
 * through BugReportTask, and refuses empty text with a prompt.
 */
package com.selvezo.izhaohu.copd.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvezo.common.util.BugReportTask;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.UrlPathType;

/**
 * Shows the app version and sends feedback to the server.
 */
public class SettingsActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.normal_settings);
        ((TextView) findViewById(R.id.version)).setText(Prefs.getVersionName(this));
        final EditText feedback = findViewById(R.id.et_feedback);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from Prefs at send time, so a server address changed in
                // SetActivity applies here.
                String text = feedback.getText().toString().trim();
                // The text is trimmed first, so input of only spaces counts as empty.
                if (TextUtils.isEmpty(text)) {
                    Toast(R.string.input_feedback);
                    return;
                }
                // The task clears the box and shows its own toast when done.
                new BugReportTask(SettingsActivity.this, false, true, feedback)
                        .execute(Prefs.getInstance(App.getCtx()).getServerUrl() + UrlPathType.FeedBack, text);
            }
        });
    }
}
