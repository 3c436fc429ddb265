/*
 * Streams a file through a MessageDigest in 4 KB chunks and renders the digest as two hex digits
 * per byte.
 */
package com.welsatix.soklib;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 计算文件的摘要值
 */
public class HashFile {

	/**
	 * Returns the digest of the file as lowercase hex, for an algorithm such as "MD5".
	 */
	public static String getHash(String path, String algorithm) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		// An unknown algorithm throws before the file is opened; a missing file throws
		// FileNotFoundException.
		InputStream in = new FileInputStream(path);
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				digest.update(buf, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Masking with 0xff turns negative bytes into 0 to 255, so -1 prints as "ff" and 10 as
			// "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
