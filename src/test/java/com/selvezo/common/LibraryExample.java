/*
 * A Robolectric test that builds one vertical screen of the library's views, draws it to a PNG and
 * sends a bug report, then prints where each result went. It fills in a calendar with a recorded
 * day and a selected day, a titled box holding text, a page indicator and an animated action
 * image. It lets time pass so the screen and animation settle, then draws the decor view into a
 * bitmap. Last, it logs a line, sends a report through BugReportTask to the test server's feedback
 * URL and waits for a toast to appear.
 */
package com.selvezo.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvezo.common.util.BugReportTask;
import com.selvezo.common.util.Logger;
import com.selvezo.common.view.AnimationActionView;
import com.selvezo.common.view.PageIndicator;
import com.selvezo.common.view.TitledView;
import com.selvezo.common.view.cal.CalendarView;
import com.selvezo.izhaohu.copd.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * The library as a caller uses it (`mvn test -Dtest=LibraryExample`): one screen drawn to
 * target/library-example.png, and one bug report sent to the server stand-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
public class LibraryExample extends AppTestBase {

    @Test
    public void example() throws Exception {
        // Frames follow the clock, as on a device; unpaused, the looping animation never yields.
        ShadowChoreographer.setPaused(true);
        // A plain Activity hosts the views, so no app screen is involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);

        CalendarView calendar = new CalendarView(activity);
        Calendar month = Calendar.getInstance();
        calendar.setDate(month);
        SparseArray<String> records = new SparseArray<>();
        // User data is keyed as the month shifted left 8 bits, OR'ed with the day; here that is
        // day 3 of the current month.
        records.put(month.get(Calendar.MONTH) << 8 | 3, "已记录");
        calendar.setUserData(records);
        // The selected day is 8 of the same month, set after the data so both show together.
        month.set(Calendar.DAY_OF_MONTH, 8);
        calendar.updateSelectedItem(month.getTime());
        screen.addView(calendar);

        // The title arrives through an attribute set, the way a layout file would pass it.
        TitledView box = new TitledView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title_common, "本月记录").build());
        box.setPadding(20, 40, 20, 20);
        TextView text = new TextView(activity);
        text.setText("3日已记录，8日已选中");
        box.addView(text);
        screen.addView(box);

        PageIndicator pages = new PageIndicator(activity);
        pages.setTotalPages(3, 1);
        screen.addView(pages, LinearLayout.LayoutParams.MATCH_PARENT, 12);

        AnimationActionView action = new AnimationActionView(activity, null);
        ImageView image = new ImageView(activity);
        image.setId(R.id.i_action);
        image.setImageResource(R.drawable.bg_cal_today);
        action.addView(image, 96, 96);
        screen.addView(action);
        action.startAnimation();

        activity.setContentView(screen);
        // Runs before drawing so the content set just above is laid out and the started animation
        // has moved on.
        idle(400);
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view, so the whole window is captured and not just the content.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress throws; the quality argument does
        // not change PNG output, which is lossless.
        try (OutputStream out = new FileOutputStream(new File("target/library-example.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Logger.i("示例日志");
        new BugReportTask(activity, true, true).execute(server.url() + "iweb/api/feedBack", "示例反馈");
        // The task runs asynchronously, and waiting for its toast keeps the print below from
        // running before the report is recorded.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("screen: target/library-example.png; toast: " + ShadowToast.getTextOfLatestToast()
                + "; report: " + server.feedback());
    }
}
