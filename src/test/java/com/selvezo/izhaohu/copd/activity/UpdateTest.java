package com.selvezo.izhaohu.copd.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.AppTestBase;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.json.ResponseInfo;

import icare.IcareServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The update check at the main screen's start: version, network, download dialog, install. */
public class UpdateTest extends AppTestBase {
    private static final AtomicInteger replies = new AtomicInteger();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File apk;
    private byte[] bytes;
    private MainActivity main;
    private CountDownLatch gate = new CountDownLatch(0);
    private ShadowActivity.PermissionsRequest asked;

    /** Counts version replies; its low priority makes it run after MainActivity has handled one. */
    public static class VersionReplies {
        @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
        public void onMessage(ResponseInfo info) {
            if (info.getCmd().endsWith("GET_APP_VERSION")) {
                replies.incrementAndGet();
            }
        }
    }

    @Before
    public void serveApk() throws Exception {
        // FileProvider keeps the files folder of the first test's emulated device.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        EventBus.getDefault().register(new VersionReplies());
        bytes = new byte[1572864];
        new Random(8).nextBytes(bytes);
        apk = new File(folder.getRoot(), "copd_2.apk");
        Files.write(apk.toPath(), bytes);
        server.stop();
        server = IcareServer.start(0, folder.getRoot());
        prefs().setServerUrl(server.url());
    }

    /** The host's network: a ConnectivityManager type, or -1 for none; Wi-Fi radio on or off. */
    private static void network(int type, boolean wifiOn) {
        ConnectivityManager cm = (ConnectivityManager) App.getCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        ((WifiManager) App.getCtx().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifiOn);
    }

    /** The host's grant to install packages (the unknown-sources setting). */
    private static void grant(boolean granted) {
        shadowOf(App.getCtx().getPackageManager()).setCanRequestPackageInstalls(granted);
    }

    /** Opens the main screen (logging in a fresh account the first time) once it handled its version reply. */
    private MainActivity openMain(String phone) throws Exception {
        if (main != null) {
            EventBus.getDefault().unregister(main);
        }
        int before = replies.get();
        main = main == null ? registerAndLogin(phone, "secret") : start(MainActivity.class, new Intent());
        await(() -> replies.get() > before);
        return main;
    }

    /** The last download dialog (or else alert) shown in this test, or null. */
    private static Dialog last(boolean download) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (download ? d.findViewById(R.id.my_progress) != null : d instanceof AlertDialog) {
                return d;
            }
        }
        return null;
    }

    private static AlertDialog alert() {
        return (AlertDialog) last(false);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Holds back the download tasks started from now on (AsyncTask runs them one after another). */
    private void hold() {
        final CountDownLatch latch = gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @After
    public void releaseDownloads() throws Exception {
        gate.countDown();
        awaitDownloads();
    }

    /** Waits until every download task started so far has ended, then delivers its outcome. */
    private static void awaitDownloads() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(() -> done.getCount() == 0);
        idle(0);
    }

    /** The one activity the app asked the system to start with that action since the last look, or null. */
    private static Intent started(String action) {
        Intent found = null;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                assertNull("started twice: " + action, found);
                found = intent;
            }
        }
        return found;
    }

    /** Checks the package installer has been opened for the served file. */
    private void installer() throws Exception {
        Intent intent = started(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", intent.getType());
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.selvezo.izhaohu.copd.fileprovider", uri.getAuthority());
        // The provider's file opening needs java.io opened to Robolectric: ask it for name and size.
        try (Cursor c = App.getCtx().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(bytes.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            File file = new File(App.getCtx().getFilesDir(), "apk/" + c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void wifiDownloadsAtOnceMobileAsksFirst() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, true);
        hold();
        openMain("13800000801");
        Dialog wifi = last(true);
        assertTrue(wifi.isShowing());
        assertNull(alert());

        network(ConnectivityManager.TYPE_MOBILE, false);
        openMain(null);
        assertSame(wifi, last(true));
        assertEquals(App.getCtx().getString(R.string.alert_update_message_not_wifi), text(alert(), android.R.id.message));
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertNotSame(wifi, last(true));
        assertTrue(last(true).isShowing());
    }

    @Test
    public void noNewerVersionOrNoNetworkDoesNothing() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, true);
        File same = new File(folder.getRoot(), "copd_1.apk");
        assertTrue(apk.renameTo(same));
        openMain("13800000802");
        assertNull(last(true));
        assertNull(alert());

        assertTrue(same.renameTo(apk));
        network(-1, true);
        openMain(null);
        assertNull(last(true));
        assertNull(alert());
    }

    @Test
    public void downloadDialogShowsSizeAndPercentThenInstalls() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, true);
        grant(true);
        hold();
        openMain("13800000803");
        Dialog dialog = last(true);
        assertTrue(dialog.isShowing());
        gate.countDown();
        awaitDownloads();
        assertEquals("更新版本:(共1.50MB)", text(dialog, R.id.upgrade_title));
        assertEquals("100%", text(dialog, R.id.tv_progres));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.my_progress)).getProgress());
        assertFalse(dialog.isShowing());
        installer();
    }

    @Test
    public void retryRestartsCancelStopsFailureIsShown() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, true);
        grant(true);
        hold();
        openMain("13800000804");
        Dialog dialog = last(true);
        dialog.findViewById(R.id.btn_download).performClick();
        idle(0);
        assertTrue(dialog.isShowing());
        gate.countDown();
        awaitDownloads();
        assertFalse(dialog.isShowing());
        installer();

        hold();
        openMain(null);
        dialog = last(true);
        dialog.findViewById(R.id.btn_download_cancel).performClick();
        assertFalse(dialog.isShowing());
        gate.countDown();
        awaitDownloads();
        assertNull(started(Intent.ACTION_VIEW));

        network(ConnectivityManager.TYPE_MOBILE, true);
        openMain(null);
        assertTrue(apk.delete());
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog = last(true);
        awaitDownloads();
        assertFalse(dialog.isShowing());
        assertEquals("下载文件失败，请重新登录进行升级", toastText());
        assertNull(started(Intent.ACTION_VIEW));
    }

    @Test
    public void withoutGrantPermissionFlowAsksThenSettingsOrCancel() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, true);
        grant(false);
        openMain("13800000805");
        awaitDownloads();
        // Refused: the notice offers the settings; back from them without the grant it asks again.
        refuse();
        AlertDialog notice = alert();
        assertEquals(App.getCtx().getString(R.string.apk_install_message), text(notice, android.R.id.message));
        Intent settings = settings(notice);
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(App.getCtx().getString(R.string.apk_install_message), toastText());
        // Refused again, then cancel on the notice: nothing more.
        refuse();
        assertTrue(notice.isShowing());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(notice.isShowing());
        assertNull(started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
        assertSame(asked, shadowOf(main).getLastRequestedPermission());

        // Refused, then the settings give the grant: the installer opens.
        openMain(null);
        awaitDownloads();
        refuse();
        settings = settings(alert());
        grant(true);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        installer();

        // Allowed when asked: the installer opens.
        grant(false);
        openMain(null);
        awaitDownloads();
        asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        installer();
    }

    /** Answers no to the install permission the app has just asked the system for. */
    private void refuse() {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotSame(asked, request);
        asked = request;
        assertEquals(android.Manifest.permission.REQUEST_INSTALL_PACKAGES, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(0);
    }

    /** Confirms the notice and returns the unknown-sources settings screen it opened. */
    private static Intent settings(AlertDialog notice) {
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        return started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
    }
}
