/*
 * Tests the home screens on Robolectric: the main screen's tabs and drawer, switching people, the
 * exit prompt, recording readings, the Today curves and a reading's month chart. Replies records
 * every ResponseInfo posted on EventBus, and the tests wait on its counts to know when a server
 * call has answered. Where a precise case is needed, tests post their own GET_HEALTH or
 * FIND_HEALTH_BYTYPE replies. Robolectric does not pause or resume the main screen when another
 * screen starts, so the tests do that through Instrumentation. drain keeps network replies from
 * reaching a torn-down looper.
 */
package com.selvezo.izhaohu.copd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.AppTestBase;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.adapter.CharacterAdapter;
import com.selvezo.izhaohu.copd.fragment.TodayFragment;
import com.selvezo.izhaohu.copd.json.HealthRecord;
import com.selvezo.izhaohu.copd.json.ListHealth;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.TJProtocol;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The home jobs: main screen and drawer, Today's curves, recording readings, a reading's month. */
public class HomeTest extends AppTestBase {
    /**
     * Registered in listen and unregistered in drain, so each test sees only its own replies.
     */
    private final Replies replies = new Replies();
    /**
     * Used to call onPause and onResume on the main screen directly.
     */
    private final Instrumentation system = new Instrumentation();

    /** Every server reply the app posts, in order. */
    public static class Replies {
        /**
         * Subscribe without a thread mode is delivered on the posting thread, which may not be the
         * test thread. The copy-on-write list lets tests iterate it while replies are still being
         * added.
         */
        final List<ResponseInfo> got = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(ResponseInfo info) {
            got.add(info);
        }

        int count(String cmd) {
            return of(cmd).size();
        }

        /**
         * Returns the recorded replies for one cmd, oldest first.
         */
        List<ResponseInfo> of(String cmd) {
            List<ResponseInfo> list = new ArrayList<>();
            for (ResponseInfo info : got) {
                if (cmd.equals(info.getCmd())) {
                    list.add(info);
                }
            }
            return list;
        }
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(replies);
    }

    /**
     * Lets every call in flight reply: a reply posted to the main looper as the test ends is
     * dropped with it, and EventBus's main-thread poster then never delivers again in this JVM.
     */
    @After
    public void drain() throws Exception {
        // Reads TJProtocol's private retrofit field to reach its OkHttp dispatcher.
        Field retrofit = TJProtocol.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) ((Retrofit) retrofit.get(TJProtocol.getInstance(App.getCtx()))).callFactory()).dispatcher();
        // Waits until no call is running, then idles so the replies are delivered. It loops
        // because a delivered reply can start another call.
        do {
            await(() -> calls.runningCallsCount() == 0);
            idle(0);
        } while (calls.runningCallsCount() > 0);
        EventBus.getDefault().unregister(replies);
    }

    /** Logs in and saves the user's own record the way SelectPhoneActivity does. */
    private MainActivity loginWithDetails(String phone) throws Exception {
        MainActivity main = registerAndLogin(phone, "secret");
        // relyn 0 saves the account's own record. The age is always "60".
        saveDetail(0, prefs().getInt("KEY_USER_ID", 0), "张三", "M", 70f, 175f);
        return main;
    }

    private void saveDetail(int relyn, int userId, String name, String gender, float weight, float height) throws Exception {
        int saved = replies.count(name);
        TJProtocol.getInstance(App.getCtx()).saveUserDetailInfo(relyn, userId, "本科", gender, "13900000000", "",
                weight, "", name, "60", height, relyn == 0 ? "" : "配偶", name);
        await(() -> replies.count(name) > saved);
    }

    /** Taps the button and opens the screen it starts, pausing the main screen as the system does. */
    private <T extends Activity> T open(MainActivity main, View button) {
        button.performClick();
        // The click alone does not pause the main screen here, so it is paused by hand.
        system.callActivityOnPause(main);
        return next(main);
    }

    /** Comes back to the main screen once the other screen has finished. */
    private void back(MainActivity main, Activity from) throws Exception {
        // Resumes main only after the other screen is finishing, as the system would.
        await(from::isFinishing);
        system.callActivityOnResume(main);
    }

    private static View today(MainActivity main) {
        // The Today page is the fragment with tag "0".
        return main.getSupportFragmentManager().findFragmentByTag("0").getView();
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_title)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int color(int res) {
        return ContextCompat.getColor(App.getCtx(), res);
    }

    private static ShadowCanvas draw(View view) {
        // Draws the view into a bitmap of its own size. The shadow canvas then reports the circles
        // and rects drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    private static int resOf(View image) {
        // Reports the resource id the image's drawable was loaded from.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static boolean pressBack(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Leaving moves the task to the back. A press that only prompts leaves it in place.
        return shadowOf(main).isTaskMovedToBack();
    }

    private static HealthRecord record(String type, String date, String data) {
        HealthRecord r = new HealthRecord();
        r.setType(type);
        r.setDate(date);
        r.setData(data);
        return r;
    }

    private static void post(String cmd, HealthRecord... records) {
        ResponseInfo info = new ResponseInfo(0);
        info.setCmd(cmd);
        // idle(1500) gives the screens time to redraw from the posted reply.
        info.setHealthRecords(new ArrayList<>(Arrays.asList(records)));
        EventBus.getDefault().post(info);
        idle(1500);
    }

    @Test
    public void mainScreenTabsDrawerPeopleAndBack() throws Exception {
        MainActivity main = registerAndLogin("13800000501", "secret");
        ViewGroup tabs = main.findViewById(R.id.radio_group);
        // Tab 1 is the evaluate tab, which hides the right header switcher.
        tabs.getChildAt(1).performClick();
        idle(0);
        assertEquals("评估", title(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.right_switcher).getVisibility());
        tabs.getChildAt(0).performClick();
        idle(500);
        assertEquals("健康", title(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.right_switcher).getVisibility());
        int me = prefs().getInt("KEY_USER_ID", 0);
        saveDetail(0, me, "张三", "M", 70f, 175f);
        // The member is saved with relyn set to the account's id and userId 0. The own record
        // above uses relyn 0.
        saveDetail(me, 0, "李四", "F", 55f, 160f);

        // The header and the people come back with the screen.
        system.callActivityOnPause(main);
        // Resuming reloads the header and the people.
        system.callActivityOnResume(main);
        await(() -> main.findViewById(R.id.img_header_left_root).getVisibility() == View.VISIBLE
                && ((TextView) main.findViewById(R.id.user_info)).length() > 0);
        assertEquals("张三", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        // Age 60 comes from saveDetail, and 70 kg at 1.75 m gives BMI 22.9.
        assertEquals("60岁  男   BMI:22.9", ((TextView) main.findViewById(R.id.user_info)).getText().toString());
        await(() -> ((ImageView) main.findViewById(R.id.user_icon)).getDrawable() != null);
        assertEquals(R.mipmap.men, resOf(main.findViewById(R.id.user_icon)));

        // Opens the drawer, whose five entries each start their own screen.
        click(main, R.id.pepole);
        int[] entries = {R.id.inputSign, R.id.basic_info, R.id.history, R.id.change_login, R.id.normal_settings};
        Class<?>[] screens = {HealthEditActivity.class, BasicInfoActivity.class, EvaluateHistoryActivity.class,
                ChangeLoginActivity.class, SettingsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(R.id.drawer).findViewById(entries[i]).performClick();
            Activity screen = next(main);
            assertEquals(screens[i], screen.getClass());
            assertFalse(screen.isFinishing());
        }

        // Two people: the avatar pair opens the choice, and choosing the other swaps them.
        await(() -> ((ImageView) main.findViewById(R.id.img_header_left)).getDrawable() != null
                && ((ImageView) main.findViewById(R.id.img_header_right)).getDrawable() != null);
        assertEquals(R.mipmap.female, resOf(main.findViewById(R.id.img_header_left)));
        assertEquals(R.mipmap.men, resOf(main.findViewById(R.id.img_header_right)));
        CharacterSelectActivity select = open(main, main.findViewById(R.id.img_header_layout));
        Intent asked = select.getIntent();
        RecyclerView people = select.findViewById(R.id.recyclerView);
        ((CharacterAdapter.ViewHolder) people.findViewHolderForAdapterPosition(1)).root.performClick();
        assertTrue(select.isFinishing());
        // Returns the choice to main by hand, because the result is not delivered automatically.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        system.callActivityOnResume(main);
        await(() -> "李四".equals(title(main)) && ((ImageView) main.findViewById(R.id.img_header_left)).getDrawable() != null
                && ((ImageView) main.findViewById(R.id.img_header_right)).getDrawable() != null);
        assertEquals(0, ((ViewSwitcher) today(main).findViewById(R.id.viewSwitcher)).getDisplayedChild());
        assertEquals(R.mipmap.men, resOf(main.findViewById(R.id.img_header_left)));
        assertEquals(R.mipmap.female, resOf(main.findViewById(R.id.img_header_right)));

        // Back: the first press only prompts, a second within two seconds leaves.
        assertFalse(pressBack(main));
        assertEquals(App.getCtx().getString(R.string.exit_press_again), toastText());
        // Moving the stored exit time back by 2001 ms puts the first press outside the two-second
        // window. The next press therefore only prompts again, and the press after it leaves.
        prefs().putLong(Prefs.KEY_EXIT_ACTIVITY, prefs().getLong(Prefs.KEY_EXIT_ACTIVITY, 0) - 2001);
        assertFalse(pressBack(main));
        assertTrue(pressBack(main));
    }

    @Test
    public void readingsAreRecordedCheckedAndShownOnToday() throws Exception {
        MainActivity main = loginWithDetails("13800000502");
        system.callActivityOnPause(main);
        system.callActivityOnResume(main);
        await(() -> "张三".equals(title(main)));
        View today = today(main);
        assertEquals(0, ((ViewSwitcher) today.findViewById(R.id.viewSwitcher)).getDisplayedChild());

        HealthEditActivity edit = open(main, today.findViewById(R.id.commit));
        ViewGroup rows = edit.findViewById(R.id.listLayout);
        // Columns are bo, hb, bg, bt, cc. The tries run from all empty, to "." for blood oxygen,
        // to temperature 0, to an empty calf girth, and finally to a full set.
        String[][] tries = {{"", "", "", "", ""}, {".", "", "", "", ""}, {"97", "120", "5.5", "0", ""},
                {"97", "120", "5.5", "36.5", ""}, {"97", "120", "5.5", "36.5", "35"}};
        // One refusal for each of the first four tries. The fifth try is accepted, so it has no
        // entry.
        String[] refused = {"请输入血氧数据", "请输入血氧数据", "请输入体温数据", "请输入小腿围数据"};
        for (int t = 0; t < tries.length; t++) {
            for (int i = 0; i < 5; i++) {
                ((TextView) rows.getChildAt(i).findViewById(R.id.value)).setText(tries[t][i]);
            }
            click(edit, R.id.commit);
            // Only refused tries are checked. After the fifth try, edit finishes.
            if (t < refused.length) {
                assertEquals(refused[t], toastText());
                assertFalse(edit.isFinishing());
            }
        }
        back(main, edit);
        assertEquals(App.getCtx().getString(R.string.save_successful), toastText());
        // Waits until all five reading rows are on Today.
        await(() -> ((ViewGroup) today.findViewById(R.id.bottom)).getChildCount() == 5);

        // Sent as ten times the reading, once; shown divided back, the heart rate out of range.
        List<ResponseInfo> healths = replies.of(TJProtocol.GET_HEALTH);
        // The newest GET_HEALTH reply holds the saved readings.
        ResponseInfo health = healths.get(healths.size() - 1);
        List<String> sent = new ArrayList<>();
        for (HealthRecord r : health.getHealthRecords()) {
            sent.add(r.getType() + r.getData());
        }
        // Each reading is sent as ten times its value, e.g. 97 as 970 and 5.5 as 55.
        assertEquals(Arrays.asList("bo970", "hb1200", "bg55", "bt365", "cc350"), sent);
        ViewGroup lines = today.findViewById(R.id.bottom);
        String[] shown = {"97.0", "120.0", "5.5", "36.5", "35.0"};
        for (int i = 0; i < 5; i++) {
            TextView value = lines.getChildAt(i).findViewById(R.id.value);
            assertEquals(shown[i], value.getText().toString());
            // Only the heart rate, 120, is drawn orange. It is outside the 55-105 range the detail
            // screen shows.
            assertEquals(color(i == 1 ? R.color.main_orange : R.color.text_color_1), value.getCurrentTextColor());
            // Each curve draws one point, since there is only one reading.
            assertEquals(1, draw(lines.getChildAt(i).findViewById(R.id.line)).getCirclePaintHistoryCount());
        }
        assertEquals("张三今天状态不佳", text(today, R.id.title_msg_0));
        assertEquals(R.mipmap.unhappy, resOf(today.findViewById(R.id.left)));

        // The other Today button opens the same form for the same person.
        edit = open(main, today.findViewById(R.id.inputSign));
        // The form shows the same five rows.
        assertEquals(5, ((ViewGroup) edit.findViewById(R.id.listLayout)).getChildCount());
    }

    @Test
    public void monthChartOfOneReadingStepsAcrossTheYearsEnd() throws Exception {
        MainActivity main = loginWithDetails("13800000503");
        ListHealth readings = new ListHealth();
        readings.setBo("970");
        readings.setHb("1200");
        readings.setBg("55");
        readings.setBt("365");
        readings.setCc("350");
        // Saves the five readings directly through TJProtocol, skipping the form.
        TJProtocol.getInstance(App.getCtx()).saveCopdHealth(new Gson().toJson(readings), prefs().getInt("KEY_USER_ID", 0));
        await(() -> replies.count(TJProtocol.SAVE_COPDHEALTH) == 1);
        system.callActivityOnPause(main);
        system.callActivityOnResume(main);
        View today = today(main);
        await(() -> ((ViewGroup) today.findViewById(R.id.bottom)).getChildCount() == 5);

        // Child 1 is the heart-rate row, whose detail chart is checked below.
        HealthDetailActivity detail = open(main, ((ViewGroup) today.findViewById(R.id.bottom)).getChildAt(1));
        await(() -> replies.count(TJProtocol.FIND_HEALTH_BYTYPE) == 1);
        idle(1000);
        String now = new SimpleDateFormat("yyyy-MM").format(new Date());
        View root = detail.getWindow().getDecorView();
        // The chart opens on the current month, formatted as yyyy-MM.
        assertEquals(now, text(root, R.id.date_title));
        assertEquals("正常值范围: 55-105", text(root, R.id.size));
        assertEquals("异常值: 120.0", text(root, R.id.exception));
        ShadowCanvas chart = draw(detail.findViewById(R.id.chartBar));
        // Two rects are drawn. The second is the one bar, orange because 120 is out of range.
        assertEquals(2, chart.getRectPaintHistoryCount());
        assertEquals(color(R.color.main_orange2), chart.getDrawnRect(1).paint.getColor());

        int year = Integer.parseInt(now.substring(0, 4));
        int month = Integer.parseInt(now.substring(5));
        // Pre is pressed month times and then next month times. For example, in March: Feb, Jan,
        // Dec of last year, then Jan, Feb, Mar.
        for (int i = 1; i <= month + month; i++) {
            click(detail, i <= month ? R.id.pre : R.id.next);
            // Each press asks once more. With the first load, press i makes the count i + 1.
            final int replied = i + 1;
            await(() -> replies.count(TJProtocol.FIND_HEALTH_BYTYPE) == replied);
            if (i == month) {
                assertEquals((year - 1) + "-12", text(root, R.id.date_title));
                assertEquals("当前月份暂无数据", toastText());
                // The empty month draws one rect, the one that is not a bar.
                assertEquals(1, draw(detail.findViewById(R.id.chartBar)).getRectPaintHistoryCount());
            } else if (i == month + 1) {
                assertEquals(year + "-01", text(root, R.id.date_title));
            }
        }
        // Back on the current month, its bar is drawn again.
        idle(1000);
        assertEquals(now, text(root, R.id.date_title));
        assertEquals(2, draw(detail.findViewById(R.id.chartBar)).getRectPaintHistoryCount());
    }

    @Test
    public void latestReadingOfEachDayIsCheckedAgainstItsRange() throws Exception {
        MainActivity main = loginWithDetails("13800000504");
        ViewGroup tabs = main.findViewById(R.id.radio_group);
        // Switching tabs away and back reloads Today.
        tabs.getChildAt(1).performClick();
        tabs.getChildAt(0).performClick();
        await(() -> "张三".equals(title(main)));
        // The trailing space lets a time be appended to the date directly.
        String day = new SimpleDateFormat("yyyy-MM-dd ").format(new Date());
        String before = new SimpleDateFormat("yyyy-MM-dd ").format(new Date(System.currentTimeMillis() - 86400000L));
        String older = new SimpleDateFormat("yyyy-MM-dd ").format(new Date(System.currentTimeMillis() - 2 * 86400000L));

        // Bounds count as normal; only the latest reading of a day counts.
        post(TJProtocol.GET_HEALTH, record("bo", day + "20:00:00", "960"), record("bo", day + "08:00:00", "900"),
                record("bo", before + "09:00:00", "800"), record("hb", day + "08:00:00", "1051"),
                record("bg", day + "08:00:00", "39"), record("bt", day + "08:00:00", "373"),
                record("cc", day + "08:00:00", "100"));
        ViewGroup lines = today(main).findViewById(R.id.bottom);
        // Blood oxygen shows 96.0 from 20:00, not 90.0 from 08:00. The others are the stored
        // values divided by ten, e.g. 1051 as 105.1.
        String[] shown = {"96.0", "105.1", "3.9", "37.3", "10.0"};
        for (int i = 0; i < 5; i++) {
            TextView value = lines.getChildAt(i).findViewById(R.id.value);
            assertEquals(shown[i], value.getText().toString());
            // Heart rate 105.1 is just above 105, so it is orange. 3.9, 37.3 and 10.0 keep the
            // normal colour.
            assertEquals(color(i == 1 ? R.color.main_orange : R.color.text_color_1), value.getCurrentTextColor());
        }
        // Today's and yesterday's blood oxygen give two points.
        assertEquals(2, draw(lines.getChildAt(0).findViewById(R.id.line)).getCirclePaintHistoryCount());
        assertEquals("张三今天状态不佳", text(today(main), R.id.title_msg_0));
        // The map holds the value of each row, keyed by the row's index.
        assertEquals("{0=96.0, 1=105.1, 2=3.9, 3=37.3, 4=10.0}", TodayFragment.getCurrentHealthMap().toString());

        // Refreshed with a low latest reading that is not today's: no value, still the warning colour.
        post(TJProtocol.GET_HEALTH, record("hb", day + "08:00:00", "550"), record("cc", before + "08:00:00", "99"));
        // Calf girth's latest reading is yesterday's 9.9, so no value is shown but the row stays
        // orange.
        TextView cc = lines.getChildAt(4).findViewById(R.id.value);
        assertEquals("", cc.getText().toString());
        assertEquals(color(R.color.main_orange), cc.getCurrentTextColor());
        // Heart rate 55.0 is in range again, so it turns back to the normal colour.
        assertEquals(color(R.color.text_color_1), ((TextView) lines.getChildAt(1).findViewById(R.id.value)).getCurrentTextColor());
        // The refresh holds no blood oxygen, so that row is emptied.
        assertEquals("", text(lines.getChildAt(0), R.id.value));

        // The month chart keeps one bar a day, the latest, and lists those out of range.
        HealthDetailActivity detail = open(main, lines.getChildAt(0));
        // Waits for the chart's own request before posting the reply.
        await(() -> replies.count(TJProtocol.FIND_HEALTH_BYTYPE) == 1);
        // Today's 95.0 at 20:00 replaces the 90.0 at 08:00. Yesterday gives 94.9, and the day
        // before gives 100.0.
        post(TJProtocol.FIND_HEALTH_BYTYPE, record("bo", day + "20:00:00", "950"), record("bo", day + "08:00:00", "900"),
                record("bo", before + "09:00:00", "949"), record("bo", older + "09:00:00", "1000"));
        // 95 is the lower bound and counts as normal, so only 94.9 is listed.
        assertEquals("异常值: 94.9", text(detail.getWindow().getDecorView(), R.id.exception));
        ShadowCanvas chart = draw(detail.findViewById(R.id.chartBar));
        // One rect that is not a bar plus three day bars, one for each day.
        assertEquals(4, chart.getRectPaintHistoryCount());
        // Bars run oldest first: 100.0 normal, 94.9 out of range, 95.0 normal.
        int[] bars = {R.color.blue_b3c4f9, R.color.main_orange2, R.color.blue_b3c4f9};
        for (int i = 0; i < 3; i++) {
            assertEquals(color(bars[i]), chart.getDrawnRect(i + 1).paint.getColor());
        }
    }
}
