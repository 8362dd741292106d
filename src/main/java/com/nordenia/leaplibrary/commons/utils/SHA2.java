/*
 * Hashes the UTF-8 bytes, so the result does not depend on the device's default charset, and the
 * output is always 64 hex characters.
 */
package com.nordenia.leaplibrary.commons.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 of a text, as lowercase hex. */
public class SHA2 {
	public static String createHash(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
