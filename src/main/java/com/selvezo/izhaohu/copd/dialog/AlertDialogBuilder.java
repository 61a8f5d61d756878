/*
 * Wraps AlertDialog.Builder in a chainable builder with left and right buttons. Each setter
 * returns this, and show builds and shows the dialog in one call.
 */
package com.selvezo.izhaohu.copd.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * 提示对话框。The left button is the negative one and the right button the positive one, as
 * AlertDialog lays them out. A null listener just closes the dialog.
 */
public class AlertDialogBuilder {

    private AlertDialog.Builder builder;

    public AlertDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public AlertDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AlertDialogBuilder setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public AlertDialogBuilder setLeftButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    /**
     * Takes a string resource id, while setLeftButton takes the text itself.
     */
    public AlertDialogBuilder setRightButton(int textResId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textResId, listener);
        return this;
    }

    public AlertDialog show() {
        // Each call creates a new AlertDialog from the current settings, so calling it twice shows
        // two dialogs.
        return builder.show();
    }
}
