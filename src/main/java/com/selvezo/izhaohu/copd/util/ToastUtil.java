/*
 * Shows a long-lasting custom toast placed a fraction of the screen height down from the top. One
 * overload takes text and the other a string resource. Both inflate a fresh layout, put the
 * message in its message TextView, and attach that layout to the shared static Toast before
 * calling show. After the first call, each call swaps the view of the same Toast object rather
 * than building a new one.
 */
package com.selvezo.izhaohu.copd.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.selvezo.izhaohu.copd.R;

/**
 * Keeps one Toast for the whole app and reuses it, so a new message replaces the previous one
 * instead of queueing behind it. The Toast keeps the context of the first call.
 */
public class ToastUtil {
    /**
     * Created on the first call of either overload and never cleared, so later calls change only
     * its view, gravity and duration.
     */
    private static Toast toastStart;
    /**
     * Reassigned on every call to the TextView of the newly inflated layout, and read only inside
     * the call that set it.
     */
    private static TextView mTextView;

    public static void showToast(Context context, String message) {
        // A new layout is inflated on every call and attached below, so the text set here is what
        // shows.
        View layout = LayoutInflater.from(context).inflate(R.layout.toast2, null);
        mTextView = (TextView) layout.findViewById(R.id.message);
        if (toastStart == null) {
            mTextView.setText(message);
            toastStart = new Toast(context);
        } else {
            mTextView.setText(message);
        }
        // The height comes from the context passed to this call in pixels, not from the context
        // the Toast was built with.
        int displayHeight = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        // The y offset is half the screen height from the top. For example, a 1920 px tall display
        // puts the toast 960 px down.
        toastStart.setGravity(Gravity.TOP, 0, (int) (displayHeight * 0.5));
        toastStart.setDuration(Toast.LENGTH_LONG);
        // The view is set on every call, so the layout inflated just above replaces the previous
        // one before show.
        toastStart.setView(layout);
        toastStart.show();
    }

    public static void showToast(Context context,int messageId) {
        // Uses a different layout from the String overload, and sits lower on screen at 0.66 of
        // the display height.
        View layout = LayoutInflater.from(context).inflate(R.layout.toast, null);
        mTextView = (TextView) layout.findViewById(R.id.message);
        if (toastStart == null) {
            mTextView.setText(context.getResources().getString(messageId));
            toastStart = new Toast(context);
        } else {
            mTextView.setText(context.getResources().getString(messageId));
        }
        int displayHeight = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        // Worked number: a 1920 px tall display gives (int) (1920 * 0.66) = 1267 px from the top.
        toastStart.setGravity(Gravity.TOP, 0, (int) (displayHeight * 0.66));
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(layout);
        toastStart.show();
    }
}
