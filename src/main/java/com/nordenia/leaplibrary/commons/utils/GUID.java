package com.nordenia.leaplibrary.commons.utils;

import java.security.MessageDigest;
import java.util.Random;

/**
 * 128-bit identifier written as 8-4-4-4-12 hex digits. new GUID(seed) gives a random GUID from
 * that seed; string2GUID gives the same GUID for the same text (MD5 of its UTF-8 bytes).
 */
public class GUID {
	private final byte[] bytes = new byte[16];

	public GUID(long seed) {
		new Random(seed ^ System.nanoTime()).nextBytes(bytes);
	}

	private GUID(byte[] digest) {
		System.arraycopy(digest, 0, bytes, 0, 16);
	}

	public static String string2GUID(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return new GUID(md.digest(text.getBytes("UTF-8"))).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			sb.append(String.format("%02x", bytes[i] & 0xff));
		}
		return sb.toString();
	}
}
