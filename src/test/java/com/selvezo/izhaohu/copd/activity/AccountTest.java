package com.selvezo.izhaohu.copd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.AppTestBase;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.receiver.WatchDogReceiver;
import com.selvezo.izhaohu.copd.ws.TJProtocol;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/** Register, forgotten password, login, the server URL setting and the three ways out. */
public class AccountTest extends AppTestBase {
    /**
     * The action the app broadcasts to log out; assertLoggedOut() picks these out of all the
     * broadcasts sent.
     */
    private static final String LOGOUT = "com.selvezo.copd.receiver.LOGOUT";
    /** MD5 of "secret" in hex. */
    private static final String SECRET_MD5 = "5eb65d433a752f20d1da4eb86c784c8a";

    @Test
    public void registerRefusesBadPhonesThenSendsCodeWithCountdownAndChecksIt() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.register);
        Activity phone = next(login);
        // Refused inputs: 11 digits starting with 12 or 16, only 10 digits, and 10 digits followed
        // by a letter.
        for (String bad : new String[]{"12800000011", "16800000011", "1380000001", "1380000001a"}) {
            // Clears earlier toasts so that toastText() reports only this input's message.
            ShadowToast.reset();
            type(phone, R.id.et_number, bad);
            click(phone, R.id.next);
            assertEquals(bad, phone.getString(R.string.phone_number_is_error), toastText());
        }
        Activity code = null;
        // Each accepted number opens the code screen with that number as the UserName extra; the
        // last one, 13800000011, is the number used below.
        for (String good : new String[]{"15800000011", "17800000011", "13800000011"}) {
            type(phone, R.id.et_number, good);
            click(phone, R.id.next);
            code = awaitNext(phone);
            assertEquals(good, code.getIntent().getStringExtra("UserName"));
        }
        final TextView send = code.findViewById(R.id.send);
        click(code, R.id.send);
        // After sending, the button counts down from 59 seconds and stays disabled meanwhile.
        await(() -> "(59s)重新发送".equals(send.getText().toString()));
        assertFalse(send.isEnabled());
        assertNotNull(server.codeFor("13800000011"));
        type(code, R.id.et_number, "x");
        click(code, R.id.finish);
        await(() -> "验证码错误".equals(toastText()));
        assertNull(shadowOf(code).peekNextStartedActivity());
        // With no server the failure comes back as the code check's reply.
        HomeTest.Replies replies = new HomeTest.Replies();
        EventBus.getDefault().register(replies);
        prefs().setServerUrl("http://127.0.0.1:1/");
        TJProtocol.getInstance(App.getCtx()).onDestroy();
        click(code, R.id.finish);
        await(() -> App.getCtx().getString(R.string.error_request_data).equals(toastText()));
        // replies was registered only after the wrong-code attempt, so the single CHECK_AUTH_CODE
        // reply counted is the failed request's.
        assertEquals(1, replies.count("CHECK_AUTH_CODE"));
    }

    @Test
    public void forgottenPasswordRefusesUnknownPhoneAndOnlyTheNewOneLogsIn() throws Exception {
        // An account made earlier through the app's calls: register screens left open would
        // answer this test's replies too.
        TJProtocol protocol = TJProtocol.getInstance(App.getCtx());
        protocol.getAuthCode("13800000021", TJProtocol.GET_AUTH_CODE);
        await(() -> server.codeFor("13800000021") != null);
        protocol.registerUser("13800000021", server.codeFor("13800000021"), SECRET_MD5, TJProtocol.REGISTER_USER);
        await(() -> auth("13800000021", SECRET_MD5) == 0);

        // Resets the password to "new"; the login screen it ends on already has the phone filled
        // in.
        final LoginActivity login = register(start(LoginActivity.class, new Intent()), "13800000021", "new", 1);
        assertEquals("13800000021", ((EditText) login.findViewById(R.id.edit_text_user)).getText().toString());
        // The old password is refused with a toast, and the screen neither finishes nor opens
        // another.
        type(login, R.id.edit_text_pwd, "secret");
        click(login, R.id.btn_login_confirm);
        await(() -> "密码错误".equals(toastText()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());

        click(login, R.id.forget_pwd);
        Activity phone = next(login);
        // An unregistered number is refused on the reset path: the phone screen opens no code
        // screen.
        type(phone, R.id.et_number, "13800000022");
        click(phone, R.id.next);
        await(() -> "该手机号尚未注册".equals(toastText()));
        assertNull(shadowOf(phone).peekNextStartedActivity());
        // login() asserts that the new password opens the main screen.
        login(login, "13800000021", "new");
    }

    @Test
    public void loginStoresTheSessionAndALaterStartSkipsTheLoginScreen() throws Exception {
        registerAndLogin("13800000031", "pwd31");
        // A successful login stores a positive account id, a non-empty ticket, the same id under
        // KEY_USER_ID and an empty string as the gender.
        int account = prefs().getAccountId();
        assertTrue(account > 0);
        assertFalse(prefs().getTicket().isEmpty());
        assertEquals(account, prefs().getInt("KEY_USER_ID", 0));
        assertEquals("", prefs().getString("KEY_GENDER", null));

        StartActivity start = start(StartActivity.class, new Intent());
        // Lets 2 s of app time pass so the start screen can open the login screen.
        idle(2000);
        LoginActivity login = next(start);
        // With the stored session, the login screen finishes at once and opens the main screen.
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class, next(login).getClass());
    }

    @Test
    public void tenTapsOpenTheServerSettingAndASavedUrlTakesTheNextRequest() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        // A second server that counts its requests and answers each with 500, so the test can tell
        // which server the app called.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        other.start();
        try {
            final LoginActivity login = start(LoginActivity.class, new Intent());
            type(login, R.id.edit_text_user, "13800000041");
            type(login, R.id.edit_text_pwd, "pwd41");
            click(login, R.id.btn_login_confirm);
            await(() -> "该手机号尚未注册".equals(toastText()));
            // Nine taps on the logo open nothing; the tenth opens the server setting.
            for (int i = 0; i < 9; i++) {
                click(login, R.id.icon_login);
            }
            assertNull(shadowOf(login).peekNextStartedActivity());
            click(login, R.id.icon_login);
            SetActivity set = next(login);
            EditText url = set.findViewById(R.id.et_url);
            assertEquals(server.url(), url.getText().toString());
            url.setText("http://127.0.0.1:" + other.getAddress().getPort() + "/");
            click(set, R.id.save);
            assertTrue(set.isFinishing());
            // The same login now goes to the second server: its 500 shows up as the request error
            // toast, and the server counts exactly one request.
            click(login, R.id.btn_login_confirm);
            await(() -> login.getString(R.string.error_request_data).equals(toastText()));
            assertEquals(1, hits.get());
        } finally {
            // Stopped even when an assertion fails.
            other.stop(0);
        }
    }

    @Test
    public void deadTicketReplyLogsOutThroughTheReceiver() throws Exception {
        MainActivity main = registerAndLogin("13800000051", "secret");
        // Logged in elsewhere: the app's ticket is dead.
        assertEquals(0, auth("13800000051", SECRET_MD5));
        // The basic info screen's request carries the dead ticket; the reply logs the app out,
        // which also clears the stored user name.
        click(main, R.id.basic_info);
        next(main);
        await(() -> prefs().getUserName() == null);
        assertLoggedOut(main);
    }

    @Test
    public void requestWithoutTicketLogsOutThroughTheReceiver() throws Exception {
        MainActivity main = registerAndLogin("13800000061", "pwd61");
        // Keeps the phone and account id but drops the ticket.
        prefs().setTicket("13800000061", null, prefs().getAccountId());
        click(main, R.id.basic_info);
        next(main);
        // Gone before any reply: the request itself sent LOGOUT, without a component.
        assertNull(prefs().getUserName());
        assertNull(assertLoggedOut(main).get(0).getComponent());
    }

    @Test
    public void changeLoginLogsOutWithTheAccountFilledIn() throws Exception {
        MainActivity main = registerAndLogin("13800000071", "pwd71");
        click(main, R.id.change_login);
        ChangeLoginActivity change = next(main);
        assertEquals("13800000071", ((TextView) change.findViewById(R.id.user_name)).getText().toString());
        // Logging out here finishes the screen, clears the ticket and opens the login screen with
        // the phone still filled in.
        click(change, R.id.logout);
        assertTrue(change.isFinishing());
        assertNull(prefs().getTicket());
        LoginActivity login = next(change);
        assertEquals("13800000071", ((EditText) login.findViewById(R.id.edit_text_user)).getText().toString());
    }

    @Test
    public void passwordsGoOutAsTheirMd5() throws Exception {
        LoginActivity login = register(start(LoginActivity.class, new Intent()), "13800000081", "secret", 0);
        assertEquals(0, auth("13800000081", SECRET_MD5));
        // Typed with spaces, which the login screen trims.
        login(login, "13800000081", " secret ");
    }

    @Test
    public void loginScreenSkipsOnlyWithAWholeStoredLogin() {
        // Each row is phone, ticket, account id, and whether the login screen should skip straight
        // to the main screen. Only the complete row skips; an empty ticket, a null phone or id 0
        // each keep the login screen.
        Object[][] stored = {{"13800000091", "t", 5, true}, {"13800000091", "", 5, false},
                {null, "t", 5, false}, {"13800000091", "t", 0, false}};
        for (Object[] s : stored) {
            prefs().setTicket((String) s[0], (String) s[1], (Integer) s[2]);
            LoginActivity login = start(LoginActivity.class, new Intent());
            // Taking the intent off the queue means each later row sees only its own screen's
            // intent.
            Intent opened = shadowOf(login).getNextStartedActivity();
            assertEquals(s[3], login.isFinishing());
            assertEquals(s[3], opened != null && opened.getComponent().getClassName().equals(MainActivity.class.getName()));
        }
    }

    /**
     * Every LOGOUT sent is bound to the app, as Android 8+ needs to deliver it to a manifest
     * receiver, and resolves to the manifest's WatchDogReceiver, which cleared the login and
     * opened the login screen as a new task. Returns the LOGOUT intents in the order sent.
     */
    private List<Intent> assertLoggedOut(Activity from) {
        Application app = (Application) App.getCtx();
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (LOGOUT.equals(intent.getAction())) {
                sent.add(intent);
                // A LOGOUT with no component must at least name the app's package.
                assertTrue(intent.getComponent() != null || app.getPackageName().equals(intent.getPackage()));
                // The first receiver the package manager resolves for the intent is taken as the
                // one that handles it.
                assertEquals(WatchDogReceiver.class.getName(),
                        app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
            }
        }
        assertFalse(sent.isEmpty());
        assertNull(prefs().getTicket());
        assertEquals(0, prefs().getAccountId());
        // next() picks up the login screen that the receiver started.
        LoginActivity login = next(from);
        // Checks only the CLEAR_TASK bit; other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertFalse(login.isFinishing());
        return sent;
    }

    /** Logs in as another device would: the stand-in's reply code. */
    private int auth(String phone, String md5) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder().url(server.url() + "icare/auth")
                .post(new FormBody.Builder().add("user_name", phone).add("pwd", md5).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Reads the reply's JSON into ResponseInfo and returns only its code; the response is
            // closed when the try block ends.
            return new Gson().fromJson(response.body().string(), ResponseInfo.class).getCode();
        }
    }
}
