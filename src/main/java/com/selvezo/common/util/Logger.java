/*
 * Wraps android.util.Log with one shared tag and keeps the latest 100 timestamped messages in
 * memory. Each log call builds its text through getMessage, which also stores it through saveLog.
 * The Throwable overloads of i, w and e also store the exception's own message, so one call can
 * add two entries. dumpLogs writes the stored entries out oldest first, and getDeviceId hashes the
 * device's ANDROID_ID with MD5 into hex.
 */
package com.selvezo.common.util;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.LinkedBlockingDeque;

public class Logger {

	public static final String DEFAULT_MESSAGE = "Exception caught";

	private static String tag = "g-drop";
	/**
	 * This deque holds at most 100 entries. offer adds at the tail and the oldest entry is polled
	 * from the head, so iteration runs from oldest to newest.
	 */
	private static LinkedBlockingDeque<String> logs = new LinkedBlockingDeque<String>(100);

	public static void setTag(String tag) {
		Logger.tag = tag;
	}

	public static void v(Object... messages) {
		android.util.Log.v(tag, getMessage(messages));
	}

	public static void d(Object... messages) {
		android.util.Log.d(tag, getMessage(messages));
	}

	public static void i(Object... messages) {
		android.util.Log.i(tag, getMessage(messages));
	}

	public static void w(Object... messages) {
		android.util.Log.w(tag, getMessage(messages));
	}

	public static void e(Object... messages) {
		android.util.Log.e(tag, getMessage(messages));
	}

	public static void v(Throwable t, Object... messages) {
	}

	public static void d(Throwable t, Object... messages) {
		android.util.Log.d(tag, getMessage(messages), t);
	}

	public static void i(Throwable t, Object... messages) {
		saveLog(t.getMessage());
		android.util.Log.i(tag, getMessage(messages), t);
	}

	public static void w(Throwable t, Object... messages) {
		saveLog(t.getMessage());
		android.util.Log.w(tag, getMessage(messages), t);
	}

	public static void e(Throwable t, Object... messages) {
		saveLog(t.getMessage());
		android.util.Log.e(tag, getMessage(messages), t);
	}

	public static String getDeviceId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// Returns the MD5 digest of the UTF-8 bytes of the ID as hex. If either checked
			// exception is thrown, it is logged and the method returns null.
			return Hex.toHexString(MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8")));
		}
		catch (IOException e) {
			Logger.e(e);
		}
		catch (NoSuchAlgorithmException e) {
			Logger.e(e);
		}
		return null;
	}

	public static void dumpLogs(Appendable appendable) {
		try {
			for (String log : logs) {
				if (log != null) {
					// Each entry is preceded by a newline, so the output starts with a line break
					// and does not end with one.
					appendable.append('\n').append(log);
				}
			}
		}
		catch (IOException e) {
			Logger.e(e);
		}
	}

	private static String getMessage(Object... messages) {
		// With no arguments, the default text is returned and nothing is stored in the buffer.
		if (messages.length == 0) {
			return DEFAULT_MESSAGE;
		}

		final StringBuilder message = new StringBuilder(64);
		for (Object msg : messages) {
			// Nested arrays are flattened recursively, and each inner call also stores its own
			// result. For ("a", new Object[]{"b"}), the buffer gets " b" and then " a b".
			if (msg instanceof Object[]) {
				message.append(getMessage((Object[]) msg));
			}
			else {
				// Every element, null included, gets a leading space, so the built text starts
				// with a space.
				message.append(' ').append(msg);
			}
		}

		final String msg = message.toString();
		saveLog(msg);
		return msg;
	}

	private static void saveLog(String msg) {
		if (msg == null) {
			// A null message, such as one from a Throwable built without one, is stored under this
			// placeholder text.
			msg = "NullPointerException";
		}
		msg =  Common.FORMAT_TIME.format(new Date()) + ": " + msg;
		// drop the oldest entry when the buffer is full
		if (!logs.offer(msg)) {
			logs.poll();
			logs.offer(msg);
		}
	}
}
