/*
 * Closing screen of an assessment: both the button and the back action open MainActivity and
 * finish this screen.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.base.HeaderActivity;

public class EvaluateFinishActivity extends HeaderActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_finish);
        findViewById(R.id.i_konw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoBack(null);
            }
        });
    }

    @Override
    public void onGoBack(View view) {
        super.onGoBack(view);
        // MainActivity starts after the base back handling, and finish() removes this screen from
        // the back stack.
        startActivity(new Intent(App.getCtx(), MainActivity.class));
        finish();
    }
}
