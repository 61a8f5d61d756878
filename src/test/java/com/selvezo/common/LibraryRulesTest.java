/*
 * Exercises the shared library helpers on Robolectric, with native graphics so that bitmaps hold
 * real pixels. It covers the in-memory log buffer, hex conversion, stream helpers, file naming
 * under the app's directories, the titled border view and the per-thread date format. Log checks
 * go through logs(), which turns the logger's dump into one string per entry, and they look only
 * at the newest entries or at a buffer they have just filled.
 */
package com.selvezo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.selvezo.common.util.FileUtils;
import com.selvezo.common.util.Hex;
import com.selvezo.common.util.IOUtils;
import com.selvezo.common.util.Logger;
import com.selvezo.common.util.ThreadSafeDateFormat;
import com.selvezo.common.view.TitledView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryRulesTest {

    /**
     * Drops the first character of the dump, a leading separator it is expected to start with,
     * then splits by line, so element 0 is the oldest entry kept.
     */
    private static String[] logs() {
        StringBuilder sb = new StringBuilder();
        Logger.dumpLogs(sb);
        return sb.substring(1).split("\n");
    }

    @Test
    public void loggerKeepsTheLatestHundredEntries() {
        // 105 entries overflow the 100-entry buffer by five: m0 to m4 fall out, so m5 is the
        // oldest and m104 the newest.
        for (int i = 0; i < 105; i++) {
            Logger.d("m" + i);
        }
        String[] logs = logs();
        assertEquals(100, logs.length);
        assertTrue(logs[0].endsWith(" m5") && logs[99].endsWith(" m104"));
        // A warning with an exception takes the last two entries, which is why the check below
        // reads indices 98 and 99.
        Logger.w(new IOException(), "出错");
        logs = logs();
        assertTrue(logs[98].endsWith(": NullPointerException") && logs[99].endsWith(":  出错"));
    }

    @Test
    public void hexConvertsBothWaysAndRejectsBadInput() {
        byte[] bytes = {0, 0x7f, (byte) 0x80, (byte) 0xff};
        // Each byte becomes two uppercase digits, read as unsigned: (byte) 0x80 gives "80" and
        // (byte) 0xff gives "FF", with no sign extension.
        assertEquals("007F80FF", Hex.toHexString(bytes));
        // Offset 1 with length 2 picks only bytes 0x7f and 0x80.
        assertEquals("7F80", Hex.toHexString(bytes, 1, 2));
        assertNull(Hex.toHexString(null, 0, 0));
        // Parsing accepts lowercase and uppercase digits alike.
        assertArrayEquals(bytes, Hex.toByteArray("007f80FF"));
        // A negative offset must throw, and so must offset 3 with length 2, which runs past the
        // four bytes.
        for (int[] bad : new int[][]{{-1, 1}, {3, 2}}) {
            try {
                Hex.toHexString(bytes, bad[0], bad[1]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // An odd number of digits and a non-hex digit must both throw NumberFormatException.
        for (String bad : new String[]{"ABC", "0G"}) {
            try {
                Hex.toByteArray(bad);
                fail();
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void ioUtilsCopyReadConvertAndClose() throws Exception {
        // Values wrap every 256 bytes, so a byte copied to the wrong place would not match.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertArrayEquals(data, IOUtils.toByteArray(new ByteArrayInputStream(data)));
        byte[] buffer = new byte[10];
        // Asks for 5 bytes at offset 5 from a 3-byte stream: the call returns the 3 bytes it got
        // and writes them to buffer[5] through buffer[7].
        assertEquals(3, IOUtils.readFully(new ByteArrayInputStream(new byte[]{1, 2, 3}), buffer, 5, 5));
        // Checks indices 4 to 8: index 4 and index 8 stay 0, which shows nothing was written
        // before the offset or past the bytes read.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 0}, java.util.Arrays.copyOfRange(buffer, 4, 9));
        // Reads two bytes big-endian at offset 1: 0xff then 0xfe give 0xFFFE, 65534, not a
        // negative value.
        assertEquals(0xFFFE, IOUtils.readUnsignedShort(new byte[]{0, (byte) 0xff, (byte) 0xfe}, 1));
        assertEquals("慢阻肺", IOUtils.toStringQuietly(IOUtils.toByteArrayQuietly("慢阻肺")));
        // closeQuietly must swallow the close failure and log its message, which the last log
        // entry shows.
        IOUtils.closeQuietly(new Closeable() {
            public void close() throws IOException {
                throw new IOException("关闭失败");
            }
        });
        assertTrue(logs()[logs().length - 1].endsWith(": 关闭失败"));
    }

    @Test
    public void fileUtilsNamesFiles() {
        Context ctx = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        // The name is given without an extension; the file is expected as "头像.png" in the app's
        // files directory.
        FileUtils.saveImage(ctx, "头像", bitmap);
        File saved = new File(ctx.getFilesDir(), "头像.png");
        Bitmap loaded = FileUtils.loadImageFile(ctx, "头像.png");
        // Pixel (3, 2) was never set, so a save and load that keeps alpha returns it transparent
        // beside the red corner.
        assertEquals(Color.RED + " " + Color.TRANSPARENT, loaded.getPixel(0, 0) + " " + loaded.getPixel(3, 2));
        assertNull(FileUtils.loadImageFile(ctx, "无.png"));
        // Id 1234 is filed one directory down, in "12", and that directory must exist once the
        // call returns.
        File external = FileUtils.getExternalFile(ctx, "pics", 1234, ".jpg");
        assertEquals(new File(ctx.getExternalFilesDir("pics"), "12/1234.jpg"), external);
        assertTrue(external.getParentFile().isDirectory());
        assertEquals(new File(ctx.getExternalCacheDir(), "c.tmp"), FileUtils.getCacheFile(ctx, "c.tmp"));
        // deleteQuietly returns true both for a file it removed and for null.
        assertTrue(FileUtils.deleteQuietly(saved) && !saved.exists() && FileUtils.deleteQuietly(null));
    }

    /** Text size 30 and border 10: the top edge is the band from y 15 to 25 on both sides of the title. */
    @Test
    public void titledViewDrawsBothHalvesOfItsTopEdgeInLine() {
        // The title attribute splits the view's top edge into a left half and a right half around
        // the title.
        TitledView box = new TitledView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title_common, "记录").build());
        Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        box.layout(0, 0, 200, 100);
        box.draw(new Canvas(drawn));
        // y 12 lies above the band and y 24 inside it, so at both heights the pixels at x 20 and x
        // 180 must agree.
        for (int y : new int[]{12, 24}) {
            assertEquals(drawn.getPixel(20, y), drawn.getPixel(180, y));
        }
        assertEquals(Color.BLACK, drawn.getPixel(180, 24));
    }

    @Test
    public void dateFormatIsOnePerThread() throws Exception {
        final ThreadSafeDateFormat format = new ThreadSafeDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        DateFormat mine = format.get();
        // The zone change reaches only instances made after the call: this thread's instance keeps
        // +08:00, while the new thread's instance gets GMT.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        final Object[] other = new Object[2];
        Thread thread = new Thread() {
            public void run() {
                other[0] = format.get();
                other[1] = format.format(new Date(0));
            }
        };
        thread.start();
        thread.join();
        assertSame(mine, format.get());
        assertNotSame(mine, other[0]);
        // Epoch 0 formats as 08:00 in this thread's +08:00 instance and as 00:00 in the other
        // thread's GMT instance.
        assertEquals("1970-01-01 08:00 1970-01-01 00:00", format.format(new Date(0)) + " " + other[1]);
        // Parsing also uses this thread's +08:00 instance, so 08:00 maps back to epoch 0.
        assertEquals(new Date(0), format.parse("1970-01-01 08:00"));
    }
}
