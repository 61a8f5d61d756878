/*
 * Splash screen that, after a fixed delay, opens the login screen and finishes itself. On first
 * launch the delayed task also clears the stored first-enter flag, so later launches take the
 * other branch, which does the same navigation without the write. On Lollipop and newer the window
 * is laid out behind the status and navigation bars. Pending tasks are dropped in onDestroy.
 */
package com.selvezo.izhaohu.copd.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.util.Prefs;

public class StartActivity extends AppCompatActivity {
    private Handler handler = new Handler();

    /**
     * Delay in milliseconds, shared by both branches.
     */
    private long delayMillis = 2000;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStyle();
        setContentView(R.layout.activity_start_layout);
        // Defaults to true, so a fresh install with no stored flag counts as a first launch.
        if (Prefs.getInstance(this).getBoolean("KEY_IS_FIRST_ENTER", true)) {
            //第一次进入(延时后进入登录界面并记录已进入过)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(App.getCtx(), LoginActivity.class));
                    // Written only when the task actually runs, so leaving the splash early keeps
                    // the first-launch state.
                    Prefs.getInstance(App.getCtx()).putBoolean("KEY_IS_FIRST_ENTER", false);
                    finish();
                }
            }, delayMillis);
        } else { //首次进入过
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(App.getCtx(), LoginActivity.class));
                    finish();
                }
            }, delayMillis);
        }
    }

    private void initStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // The translucent flags are cleared because the window draws the bar backgrounds
            // itself once the later flag is added.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS//取消透明状态栏
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);//取消透明导航栏
            //改变系统UI显示，布局延伸到状态栏和导航栏下方
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending task so a closed splash neither opens login later nor writes the flag.
        handler.removeCallbacksAndMessages(null);
    }
}
