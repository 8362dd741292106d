package com.nordenia.leaplibrary.jsonrpc.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates in UTC. The precision argument picks the form: 0 date only ("yyyy-MM-dd"),
 * 1 minutes, 2 seconds, 3 milliseconds ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").
 */
public class IsoDate {
	private static final String[] FORMATS = { "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'",
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" };

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	public static String dateToString(Date date, int precision) {
		return format(FORMATS[precision]).format(date);
	}

	/** Parses any of the four forms, whatever the precision asked. */
	public static Date stringToDate(String text, int precision) throws ParseException {
		ParseException last = null;
		for (int i = FORMATS.length - 1; i >= 0; i--) {
			try {
				return format(FORMATS[i]).parse(text);
			} catch (ParseException e) {
				last = e;
			}
		}
		throw last;
	}
}
