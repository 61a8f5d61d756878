/*
 * Runs the app from its launcher intent and walks through it screen by screen, saving a picture of
 * each. start() lets each screen settle and shoots it. It then takes the next screen, either as
 * the app opens it by itself or after input() has filled in and submitted the screen; a null
 * screen ends the run. The register flag is state shared by these steps: it sends the first login
 * screen into registration and is cleared once the password screen is submitted, so the login
 * screen that follows logs in.
 */
package com.selvezo.izhaohu.copd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selvezo.izhaohu.copd.activity.LoginActivity;
import com.selvezo.izhaohu.copd.activity.RegisterCodeActivity;
import com.selvezo.izhaohu.copd.activity.RegisterPhoneActivity;
import com.selvezo.izhaohu.copd.activity.RegisterPwdActivity;
import com.selvezo.izhaohu.copd.activity.StartActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start in its host: `mvn test -Dtest=AppStart`. Launches StartActivity as the launcher
 * does, follows every screen the app opens and writes a PNG of each one to target/screens.
 * The app talks to the server its URL setting names: the stand-in on 127.0.0.1:8080, or
 * -Dserver.url. With -Dphone and -Dpassword it types them into the login screen; with
 * -Dregister=true it first registers that phone through the register screens, which needs the SMS
 * code: the first run sends it (the stand-in prints it), a second run passes it as -Dcode.
 * Screens start as AppTestBase.next() starts them, by the manifest's launch modes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {
    /**
     * Stays null unless -Dphone is given; null makes start() follow the screens without typing
     * anything.
     */
    private final String phone = System.getProperty("phone");
    private final String password = System.getProperty("password");
    private final String code = System.getProperty("code");
    /**
     * Not final, because input() clears it after the password screen.
     */
    private boolean register = Boolean.getBoolean("register");

    @Test
    public void start() throws Exception {
        prefs().setServerUrl(System.getProperty("server.url", App.getCtx().getString(R.string.server_url)));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = start(StartActivity.class, launcher);
        for (int n = 1; screen != null; n++) {
            // Each of the 30 rounds sleeps 50 ms for server threads and moves the main looper 100
            // ms: about 1.5 s of real time and 3 s of app time before the shot.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(50);
                idle(100);
            }
            shoot(screen, n);
            screen = phone == null ? next(screen) : input(screen);
        }
    }

    /** Types what a person would on the screens that ask for it, and goes on to the next one. */
    private Activity input(Activity screen) throws Exception {
        if (screen instanceof LoginActivity && register) {
            click(screen, R.id.register);
            return next(screen);
        } else if (screen instanceof LoginActivity) {
            type(screen, R.id.edit_text_user, phone);
            type(screen, R.id.edit_text_pwd, password);
            click(screen, R.id.btn_login_confirm);
        } else if (screen instanceof RegisterPhoneActivity) {
            type(screen, R.id.et_number, phone);
            click(screen, R.id.next);
        } else if (screen instanceof RegisterCodeActivity && code == null) {
            click(screen, R.id.send);
            System.out.println("SMS code sent: read it on the stand-in's console, then run again with -Dcode=<code>");
            return null;
        } else if (screen instanceof RegisterCodeActivity) {
            type(screen, R.id.et_number, code);
            click(screen, R.id.finish);
        } else if (screen instanceof RegisterPwdActivity) {
            type(screen, R.id.et_number, password);
            click(screen, R.id.next);
            // Registration is done, so the login screen that opens next logs in instead of
            // registering again.
            register = false;
        }
        // Waits up to 100 rounds, about 5 s of real time, for the screen to start another; if none
        // comes, next() returns null and the run ends.
        for (int i = 0; i < 100 && org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle(100);
        }
        return next(screen);
    }

    static void shoot(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        // With the class's qualifiers, 360 by 640 dp at xhdpi, the screen is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The two-digit counter keeps the files in visit order when sorted by name, for example
        // 01-StartActivity.png.
        File file = new File("target/screens", String.format("%02d-%s.png", n, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getPath());
    }
}
