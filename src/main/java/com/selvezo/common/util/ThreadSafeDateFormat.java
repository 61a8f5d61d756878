/*
 * Gives each thread its own SimpleDateFormat, so one instance can be shared across threads. A
 * thread's formatter is built from the stored pattern, locale and optional time zone on its first
 * parse or format call.
 */
package com.selvezo.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ThreadSafeDateFormat extends ThreadLocal<DateFormat> {

	private String pattern;
	private Locale locale;
	private TimeZone timezone;

	public ThreadSafeDateFormat(String pattern) {
		this(pattern, Locale.getDefault());
	}

	public ThreadSafeDateFormat(String pattern, Locale locale) {
		this.pattern = pattern;
		this.locale = locale;
	}

	/**
	 * Only threads whose formatter has not been created yet pick up this zone; formatters already
	 * built keep their old one.
	 */
	public void setTimeZone(TimeZone timezone) {
		this.timezone = timezone;
	}

	@Override
	protected DateFormat initialValue() {
		final SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
		if (timezone != null) {
			sdf.setTimeZone(timezone);
		}
		return sdf;
	}

	public Date parse(String string) throws ParseException {
		return get().parse(string);
	}

	public String format(Date date) {
		return get().format(date);
	}
}
