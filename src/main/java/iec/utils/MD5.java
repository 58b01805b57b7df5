/*
 * A missing MD5 algorithm or UTF-8 encoding is rethrown unchecked, so callers need no try block.
 * Masking each byte with 0xff keeps negative bytes to two digits.
 */
package iec.utils;

import java.security.MessageDigest;

public class MD5 {

	/** The MD5 of the UTF-8 text, as 32 lower-case hex digits. */
	public static String md5sumString(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
