/*
 * Hex-encodes the MD5 digest of a string's UTF-8 bytes.
 */
package com.teldaza.basehellowords.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/**
	 * @return the MD5 of str's UTF-8 bytes as 32 lower-case hex digits
	 */
	public static String getMD5(String str) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(str.getBytes(Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff turns negative bytes into 0 to 255, and %02x pads to two digits,
			// so byte -1 becomes "ff" and 5 becomes "05".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
