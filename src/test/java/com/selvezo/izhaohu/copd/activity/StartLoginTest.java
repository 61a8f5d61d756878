package com.selvezo.izhaohu.copd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.AppTestBase;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.ws.TJProtocol;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class StartLoginTest extends AppTestBase {

    @Test
    public void startOpensLoginAfterItsDelay() {
        StartActivity start = start(StartActivity.class, new Intent());
        idle(1900);
        assertNull(org.robolectric.Shadows.shadowOf(start).peekNextStartedActivity());
        idle(100);
        LoginActivity login = next(start);
        assertTrue(start.isFinishing());
        assertEquals(LoginActivity.class, login.getClass());
    }

    @Test
    public void registeredAccountLogsIn() throws Exception {
        MainActivity main = registerAndLogin("13800000001", "secret");
        assertEquals("13800000001", prefs().getUserName());
        assertTrue(main.getClass() == MainActivity.class);
        // The first login screen, still open under the register screens, heard the reply too:
        // its main screen is this one, so the version is checked once.
        idle(0);
        assertSame(main, next(main));
    }

    @Test
    public void loginRefusesEmptyFieldsAndSendsNothing() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
        });
        server.start();
        try {
            prefs().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            LoginActivity login = start(LoginActivity.class, new Intent());
            EditText user = login.findViewById(R.id.edit_text_user);
            EditText pwd = login.findViewById(R.id.edit_text_pwd);

            login.findViewById(R.id.btn_login_confirm).performClick();
            assertEquals(App.getCtx().getString(R.string.input_number), toastText());

            user.setText("13800000000");
            login.findViewById(R.id.btn_login_confirm).performClick();
            assertEquals(App.getCtx().getString(R.string.input_pwd), toastText());

            pwd.setText("   ");
            login.findViewById(R.id.btn_login_confirm).performClick();
            idle(500);
            assertEquals(App.getCtx().getString(R.string.input_pwd), toastText());
            assertEquals(0, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedLoginComesBackAsTheLoginsReply() throws Exception {
        HomeTest.Replies replies = new HomeTest.Replies();
        EventBus.getDefault().register(replies);
        prefs().setServerUrl("http://127.0.0.1:1/");
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.edit_text_user, "13800000002");
        type(login, R.id.edit_text_pwd, "secret");
        click(login, R.id.btn_login_confirm);
        await(() -> App.getCtx().getString(R.string.error_request_data).equals(toastText()));
        assertEquals(1, replies.count(TJProtocol.AUTH));
    }
}
