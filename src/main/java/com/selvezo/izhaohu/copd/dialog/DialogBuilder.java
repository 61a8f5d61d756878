/*
 * Holds one Dialog in the CustomDialog style. Callers set its content view, then show it sized to
 * a fraction of the screen width, with the height fitting its content.
 */
package com.selvezo.izhaohu.copd.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selvezo.izhaohu.copd.R;

/**
 * 自定义内容的对话框，宽度按屏幕宽度的比例设置。
 */
public class DialogBuilder {

    private Context context;
    /**
     * Protected so that subclasses such as AddDialogBuilder can query it directly.
     */
    protected Dialog dialog;

    public DialogBuilder(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.CustomDialog);
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public DialogBuilder setContentView(View view) {
        dialog.setContentView(view);
        return this;
    }

    /**
     * Shows the dialog widthRatio times the screen width wide (0.875 is seven eighths), placed by
     * gravity.
     */
    public void show(double widthRatio, int gravity) {
        dialog.show();
        Window window = dialog.getWindow();
        // With no window the dialog still shows, only at its default size.
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Example: a 1080-pixel-wide screen at 0.875 gives 945, and the cast truncates any
            // fraction.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthRatio);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = gravity;
            window.setAttributes(params);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
