package com.selvezo.izhaohu.copd;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvezo.izhaohu.copd.activity.LoginActivity;
import com.selvezo.izhaohu.copd.activity.MainActivity;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import icare.IcareServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Host side of every test: the emulated device gets the ANDROID_ID a real one always has, the
 * server stand-in runs in-process with the app's server URL setting pointed at it, and activities
 * are started the way the system starts them, from the intents the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Every controller that start() made, oldest first; it is emptied after each test.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    protected IcareServer server;

    @Before
    public void setUpDevice() throws Exception {
        // The app's singletons outlive one emulated application; each test starts a fresh one.
        for (Class<?> singleton : new Class<?>[]{Prefs.class, TJProtocol.class}) {
            // Nulls the static field named instance, so the next getInstance() builds a new object
            // on this test's application.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Settings.Secure.putString(App.getCtx().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = IcareServer.start(0);
        prefs().setServerUrl(server.url());
    }

    /**
     * Ends every screen the test started, as the system would when the task goes: their timers
     * would otherwise keep posting into the next test's main looper.
     */
    @After
    public void stopServer() {
        for (ActivityController<?> screen : screens) {
            // Screens that next() already destroyed stay in the list; skipping them means each
            // controller is destroyed only once.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        screens.clear();
        server.stop();
    }

    protected static Prefs prefs() {
        return Prefs.getInstance(App.getCtx());
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible; the
        // controller is kept so that next() and stopServer() can drive it later.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        T activity = screen.get();
        // Runs the tasks the screen posted to the main looper while starting, without moving time
        // forward.
        idle(0);
        return activity;
    }

    /** The text of the last toast, which the app shows in its own layout. */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast was shown; otherwise the text of the view with id message
        // inside the toast's own view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }

    /** Runs the main looper, letting the given time pass. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds: server replies arrive on other threads. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s of real time; the condition is checked before the first wait, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping gives other threads time to deliver; idling then runs what they posted and
            // moves looper time forward 10 ms.
            Thread.sleep(10);
            idle(10);
        }
    }

    /**
     * Starts the activity that the given one asked the system to start, as the system would for
     * the launch mode the manifest gives it: a singleTask screen that is open ends the screens
     * above it, gets the intent and resumes; any other starts anew.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity() takes the intent off the queue, so the same intent is never
        // started twice; null means the screen started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // The launch mode comes from the manifest entry for the intent's component.
            ActivityInfo info = App.getCtx().getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // Only singleTask screens are searched for, newest first; with any other mode the loop
            // does not run.
            for (int i = screens.size() - 1; info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i >= 0; i--) {
                ActivityController<?> open = screens.get(i);
                // A screen that is finishing or destroyed no longer counts as open.
                if (open.get().getClass().getName().equals(info.name) && !open.get().isFinishing() && !open.get().isDestroyed()) {
                    // Destroyed screens stay in the list; later searches and stopServer() skip
                    // them.
                    for (ActivityController<?> above : screens.subList(i + 1, screens.size())) {
                        if (!above.get().isDestroyed()) {
                            above.pause().stop().destroy();
                        }
                    }
                    // The screen is paused before the new intent and resumed after it, the order
                    // in which onNewIntent() reaches a screen that is not in front.
                    open.pause().newIntent(intent).resume();
                    idle(0);
                    return (T) open.get();
                }
            }
            // With no open instance, a new one is built from the manifest's class name and
            // recorded by start().
            return start((Class<T>) Class.forName(info.name), intent);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            // A component missing from the manifest, or a class that cannot be found, fails the
            // test.
            throw new AssertionError(e);
        }
    }

    /** Waits for the given activity to start another one, then starts that one. */
    protected static <T extends Activity> T awaitNext(final Activity from) throws Exception {
        // peek leaves the intent in place so that next() can take it.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Registers (type 0) or resets the password of (type 1) the phone through the app's own
     * screens, starting from the login screen, and returns the login screen they end on.
     */
    protected LoginActivity register(LoginActivity login, String phone, String password, int type) throws Exception {
        // Type 0 taps register; any other value taps forget_pwd.
        click(login, type == 0 ? R.id.register : R.id.forget_pwd);
        Activity phoneScreen = next(login);
        type(phoneScreen, R.id.et_number, phone);
        click(phoneScreen, R.id.next);
        Activity codeScreen = awaitNext(phoneScreen);
        // The code held before sending, so the wait below is satisfied only by a newly issued
        // code, not by one left from an earlier send.
        String old = server.codeFor(phone);
        click(codeScreen, R.id.send);
        await(() -> server.codeFor(phone) != null && !server.codeFor(phone).equals(old));
        type(codeScreen, R.id.et_number, server.codeFor(phone));
        click(codeScreen, R.id.finish);
        Activity pwdScreen = awaitNext(codeScreen);
        type(pwdScreen, R.id.et_number, password);
        click(pwdScreen, R.id.next);
        await(() -> {
            // Each round lets a further 200 ms of app time pass, on top of await()'s own 10 ms.
            idle(200);
            return shadowOf(pwdScreen).peekNextStartedActivity() != null;
        });
        return next(pwdScreen);
    }

    /** Logs in on the login screen and returns the main screen it opens. */
    protected MainActivity login(LoginActivity login, String phone, String password) throws Exception {
        type(login, R.id.edit_text_user, phone);
        type(login, R.id.edit_text_pwd, password);
        click(login, R.id.btn_login_confirm);
        // The result is cast to MainActivity at this assignment, so if another screen opens, the
        // test fails with a ClassCastException.
        MainActivity main = awaitNext(login);
        assertNotNull(main);
        return main;
    }

    /** A fresh account registered through the app's screens, logged in: the main screen. */
    protected MainActivity registerAndLogin(String phone, String password) throws Exception {
        LoginActivity login = register(start(LoginActivity.class, new Intent()), phone, password, 0);
        return login(login, phone, password);
    }

    /**
     * A fresh bus for every test: the shared one's main-thread poster waits for the message a
     * finished test's looper dropped, and would deliver nothing again.
     */
    @Before
    public void freshEventBus() throws Exception {
        // Once this static field is null, getDefault() builds a new bus.
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
