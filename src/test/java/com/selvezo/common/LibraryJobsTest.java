/*
 * Robolectric tests of library behaviour through the app's test base. They cover the month
 * calendar's grid, labels, clicks and highlighting; the bug report upload and what it clears
 * afterwards; the HTTPS client's port and the trust store built from bundled plus system
 * certificates; and whether allowInstallation keeps a pending installer session depending on the
 * install permission. Each test drives the real classes and reads results from views, shared
 * preferences, the test server's recorded feedback or package manager shadows.
 */
package com.selvezo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selvezo.common.util.BasePrefs;
import com.selvezo.common.util.BugReportTask;
import com.selvezo.common.util.HttpUtils;
import com.selvezo.common.util.KeyStoreManager;
import com.selvezo.common.util.Logger;
import com.selvezo.common.util.PermissionUtil;
import com.selvezo.common.util.UtilsMgr;
import com.selvezo.common.view.cal.CalendarListener;
import com.selvezo.common.view.cal.CalendarView;
import com.selvezo.common.view.cal.CellInfo;
import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class LibraryJobsTest extends AppTestBase {

    /**
     * Reads the model behind grid position i; positions run from 0 to 41, six weeks of seven days.
     */
    private static CellInfo cell(GridView grid, int i) {
        return (CellInfo) grid.getAdapter().getItem(i);
    }

    /**
     * Builds a new cell view without a recycled one, so it reflects the adapter's current state.
     */
    private static TextView drawn(GridView grid, int i) {
        return (TextView) grid.getAdapter().getView(i, null, grid);
    }

    /**
     * Returns the drawable resource the cell background was created from, as recorded by the
     * Robolectric shadow.
     */
    private static int background(GridView grid, int i) {
        return shadowOf(drawn(grid, i).getBackground()).getCreatedFromResId();
    }

    @Test
    public void calendarShowsMonthsAndReportsOnlyTheirDays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarView view = new CalendarView(activity);
        GridView grid = view.findViewById(R.id.grid_cell);
        TextView title = view.findViewById(R.id.t_month);
        final List<String> heard = new ArrayList<>();
        // Events are recorded as strings so one assertion can check both their content and their
        // order; months appear as Calendar's zero-based values, with March as 2.
        view.setCalendarListener(new CalendarListener() {
            public void onItemClicked(int year, int month, int date, CellInfo cell) {
                heard.add("click " + year + "-" + month + "-" + date);
            }

            public boolean onItemLongClicked(int year, int month, int date, CellInfo cell) {
                heard.add("long " + year + "-" + month + "-" + date);
                return true;
            }

            public void onMonthChanged(int year, int month) {
                heard.add("month " + year + "-" + month);
            }
        });
        // today: one cell, of the shown month, whatever day the week starts on
        Calendar now = Calendar.getInstance();
        // Each of the seven week starts moves the month to a different grid offset, and today must
        // be found correctly at every one.
        for (int first = Calendar.SUNDAY; first <= Calendar.SATURDAY; first++) {
            now.setFirstDayOfWeek(first);
            view.setDate(now);
            int today = -1;
            for (int i = 0; i < 42; i++) {
                if (cell(grid, i).isToday()) {
                    // Fails on a second match, so exactly one cell may be today.
                    assertEquals(-1, today);
                    today = i;
                }
            }
            assertTrue(cell(grid, today).isWithinCurrentMonth());
            assertEquals(now.get(Calendar.DAY_OF_MONTH), cell(grid, today).getDate());
            assertEquals(R.drawable.bg_cal_today, background(grid, today));
        }

        // March 2024 from Sunday: Feb 25-29, March 1-31 at 5-35, April 1-6
        Calendar march = new GregorianCalendar(2024, Calendar.MARCH, 15);
        march.setFirstDayOfWeek(Calendar.SUNDAY);
        heard.clear();
        view.setDate(march);
        assertEquals("March 2024", title.getText().toString());
        // Always 42 cells, six rows of seven, even for a month that fits in fewer rows.
        assertEquals(42, grid.getAdapter().getCount());
        String days = "";
        for (int i : new int[]{0, 4, 5, 35, 36, 41}) {
            // Lists day numbers, marking cells of the shown month with + and neighbour-month cells
            // with -.
            days += cell(grid, i).getDate() + (cell(grid, i).isWithinCurrentMonth() ? "+ " : "- ");
        }
        assertEquals("25- 29- 1+ 31+ 1- 6- ", days);
        // Cells of the neighbour months are drawn in dark_gray text.
        assertEquals(activity.getResources().getColor(R.color.dark_gray), drawn(grid, 0).getCurrentTextColor());
        // Clicking cell 0, a day of the previous month, is not reported; cell 19 is day 15 of the
        // shown month and is reported.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 19, 19);
        // A long click on a neighbour-month day returns false and is not heard, while day 1 at
        // cell 5 is handled and returns true.
        assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 41, 41));
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 5, 5));
        // Right moves one month forward and left one back, so the two left clicks end a month
        // before the start.
        view.findViewById(R.id.btn_right).performClick();
        assertEquals("April 2024", title.getText().toString());
        view.findViewById(R.id.btn_left).performClick();
        view.findViewById(R.id.btn_left).performClick();
        assertEquals("February 2024", title.getText().toString());
        // The first entry comes from setDate, so setting a date is also reported as a month
        // change.
        assertEquals(Arrays.asList("month 2024-2", "click 2024-2-15", "long 2024-2-1", "month 2024-3",
                "month 2024-2", "month 2024-1"), heard);

        // selections and user data (keyed month << 8 | day) count only in the shown month
        view.findViewById(R.id.btn_right).performClick();
        SparseArray<String> data = new SparseArray<>();
        // The key for day 10 of the shown month marks cell 14, while the other month's day-27 key
        // must leave cell 31, the shown month's day 27, plain.
        data.put(Calendar.MARCH << 8 | 10, "记录");
        data.put(Calendar.FEBRUARY << 8 | 27, "记录");
        view.setUserData(data);
        // The selection starts on day 20 of the shown month and ends in the following month.
        view.updateSelectedItem(new GregorianCalendar(2024, Calendar.MARCH, 20).getTime(),
                new GregorianCalendar(2024, Calendar.APRIL, 3).getTime());
        assertEquals(R.drawable.bg_cal_cell_valued, background(grid, 14));
        assertEquals(R.drawable.bg_cal_cell, background(grid, 31));
        // A selected cell gets a plain sky_blue colour background rather than a drawable resource.
        assertEquals(activity.getResources().getColor(R.color.sky_blue),
                ((ColorDrawable) drawn(grid, 24).getBackground()).getColor());
        // Day 3 of the shown month at cell 7 and the next month's day 3 at cell 38 both stay
        // unselected, so day numbers are not matched across months.
        assertFalse(cell(grid, 7).isSelected() || cell(grid, 38).isSelected());
    }

    @Test
    public void bugReportSendsDataLogAndCrashOnce() throws Exception {
        Context ctx = App.getCtx();
        String url = server.url() + "iweb/api/feedBack";
        BasePrefs prefs = new BasePrefs(ctx);
        // A stored crash text that the report should carry once and then blank out.
        prefs.putString("Crash", "崩溃记录");
        Logger.i("报告前日志");
        // The EditText passed to the task should be emptied after a successful send.
        EditText box = new EditText(ctx);
        box.setText("反馈内容");
        new BugReportTask(ctx, true, true, box).execute(url, "反馈内容");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        Map<String, String> report = server.feedback().get(0);
        // Expected values for the keys below, in the same order; os_version is expected as the
        // string 35.
        String[] device = {Logger.getDeviceId(ctx), "1", Build.MANUFACTURER, Build.MODEL, "35",
                BasePrefs.getVersionName(ctx)};
        int i = 0;
        for (String key : new String[]{"udid", "type", "manufacturer", "model", "os_version", "app_version"}) {
            assertEquals(device[i++], report.get(key));
        }
        // The data field is the feedback text, a newline, then log lines; (?s) lets .* span lines,
        // and the line logged above must be among them.
        assertTrue(report.get("data"), report.get("data").matches("(?s)反馈内容\n.*:  报告前日志.*"));
        assertEquals("崩溃记录", report.get("crash"));
        // After a successful send, the crash entry is set to an empty string, not removed.
        assertEquals("", prefs.getString("Crash", null));
        assertEquals("", box.getText().toString());
        assertEquals(ctx.getString(R.string.bug_reported), ShadowToast.getTextOfLatestToast());

        // nothing to send, then no network: no request, the stored crash text stays
        for (String crash : new String[]{"", "又一次崩溃"}) {
            prefs.putString("Crash", crash);
            ShadowToast.reset();
            new BugReportTask(ctx, false, true).execute(url, "");
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(ctx.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());
            assertEquals(crash, prefs.getString("Crash", null));
            // The active network is removed only at the end of the first pass, so the second pass
            // runs offline.
            shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // Neither pass reached the server, so the only recorded report is the first one.
        assertEquals(1, server.feedback().size());
    }

    @Test
    public void httpClientTrustsBundledAndSystemCertificates() throws Exception {
        Context ctx = App.getCtx();
        // Loads every certificate from the bundled raw resource, in file order.
        Collection<? extends Certificate> bundled = CertificateFactory.getInstance("X.509")
                .generateCertificates(ctx.getResources().openRawResource(R.raw.ginkodropcerts));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted issuers.
        factory.init((KeyStore) null);
        X509Certificate[] system = ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers();

        // The port in the URL becomes the default port of the client's https scheme.
        assertEquals(8443, HttpUtils.getHttpClient(ctx, "https://127.0.0.1:8443/", true)
                .getConnectionManager().getSchemeRegistry().getScheme("https").getDefaultPort());
        KeyStore store = KeyStoreManager.getInstance().getTrustStore(ctx);
        // The trust store holds exactly the bundled plus the system certificates, none merged away
        // or dropped.
        assertEquals(bundled.size() + system.length, store.size());
        // The first bundled certificate is stored under the alias CA1.
        assertEquals(bundled.iterator().next(), store.getCertificate("CA1"));
        assertNotNull(store.getCertificateAlias(system[system.length - 1]));
    }

    @Test
    public void allowInstallationPreparesOnlyWithInstallPermission() throws Exception {
        Context ctx = App.getCtx();
        PackageManager pm = ctx.getPackageManager();
        // App.onCreate ran UtilsMgr.init, which the permission check and the installer read
        PackageInstaller installer = pm.getPackageInstaller();
        // A pending session is opened first, so the effect of allowInstallation on it can be seen.
        installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        assertTrue(PermissionUtil.hasInternetPermission());
        UtilsMgr.allowInstallation();
        // Without INSTALL_PACKAGES among the app's granted permissions, the session is left in
        // place.
        assertEquals(1, installer.getMySessions().size());

        // Edits the shadowed package info in place so the app now requests INSTALL_PACKAGES with
        // it granted; both arrays grow by one in step, keeping names and flags aligned.
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(ctx.getPackageName());
        int n = info.requestedPermissions.length;
        info.requestedPermissions = Arrays.copyOf(info.requestedPermissions, n + 1);
        info.requestedPermissions[n] = android.Manifest.permission.INSTALL_PACKAGES;
        info.requestedPermissionsFlags = Arrays.copyOf(info.requestedPermissionsFlags, n + 1);
        info.requestedPermissionsFlags[n] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        UtilsMgr.allowInstallation();
        // With the permission granted, allowInstallation leaves this app no sessions.
        assertEquals(0, installer.getMySessions().size());
    }
}
