/*
 * Matches the whole trimmed text against one pattern and builds the Date from the millisecond
 * count alone.
 */
package com.nordenia.leaplibrary.commons.utils;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Decodes dates written as "/Date(1234567890000)/" or "/Date(1234567890000+0100)/". */
public class JsonDateDecoder {
	private static final Pattern DATE = Pattern.compile("/?Date\\((-?\\d+)([+-]\\d{4})?\\)/?");

	public static Date formatDate(String text) {
		Matcher m = DATE.matcher(text.trim());
		if (!m.matches())
			throw new IllegalArgumentException("Not a JSON date: " + text);
		// For example, "/Date(1000+0100)/" gives 1000 ms after the epoch; the offset group is
		// matched but not added.
		return new Date(Long.parseLong(m.group(1)));
	}
}
