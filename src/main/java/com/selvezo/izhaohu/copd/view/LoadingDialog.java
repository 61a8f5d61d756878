/*
 * Wraps one Dialog built from the CustomDialog style and the dialog_loading layout, kept for the
 * life of the wrapper. Taps outside never close it, while the back key follows setCancelable. show
 * and dismiss both check isShowing, so a repeated call does nothing extra.
 */
package com.selvezo.izhaohu.copd.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.selvezo.izhaohu.copd.R;

/**
 * 加载中对话框。A wrapper, so setCancelable can return this for chaining.
 */
public class LoadingDialog {

    /**
     * Kept so show can test whether an Activity is finishing before it opens the window.
     */
    private Context context;
    private Dialog dialog;

    public LoadingDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
    }

    public LoadingDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /**
     * Does nothing for a finishing activity, whose window is going away.
     */
    public void show() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
