/*
 * Shows a ListView of option rows in a centred dialog seven eighths of the screen wide; the
 * adapter handles row taps entirely.
 */
package com.selvezo.izhaohu.copd.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.adapter.ItemAddContentAdapter;

import java.util.List;

/**
 * 选项列表对话框：a ListView showing the adapter's rows. The adapter's ChoiceCallback decides
 * what a tap does and closes the dialog itself.
 */
public class AddDialogBuilder extends DialogBuilder {

    public AddDialogBuilder(Activity activity, List<String> items, ItemAddContentAdapter adapter) {
        super(activity);
        // The layout's root must be a ListView, or this cast throws ClassCastException.
        ListView listView = (ListView) View.inflate(activity, R.layout.dialog_add, null);
        listView.setAdapter(adapter);
        setContentView(listView);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        show(0.875d, Gravity.CENTER);
    }
}
