/*
 * Streams the file through the digest in 8192-byte chunks and closes it even when reading fails.
 */
package com.nordenia.leaplibrary.commons.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** MD5 of a file's bytes, as lowercase hex. */
public class FileMD5Hash {
	public static String getMD5Checksum(String path) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				md.update(buffer, 0, n);
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest())
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
