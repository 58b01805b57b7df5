/*
 * Does one self-contained pass: build the plain text, derive the key, encrypt, then hex-encode.
 * Any failure, such as a missing algorithm, is printed and yields "".
 */
package iec.ias.xml;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request check ("boo") the shop server verifies: a random nonce of the given length and the
 * time in seconds, "nonce|seconds", DES-encrypted with the first 8 bytes of the key's MD5, in hex.
 */
public class IAS_DES_Utils {

	public static String generateIASEncryptStr(String key, int nonceLength) {
		try {
			StringBuilder plain = new StringBuilder();
			SecureRandom random = new SecureRandom();
			for (int i = 0; i < nonceLength; i++)
				plain.append((char) ('a' + random.nextInt(26)));
			plain.append('|').append(System.currentTimeMillis() / 1000);
			byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// DES takes an 8-byte key, so only the first 8 of MD5's 16 bytes are used.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 8, "DES"));
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher.doFinal(plain.toString().getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
