/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding. getKey hashes the key
 * bytes with MD5 into a 16-byte AES key, so key material of any length works and equal bytes
 * always give the same key.
 */
package jp.o2soft.lib;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption with a key made from the given bytes.
 */
public class Encryptor {
	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

	public static Key getKey(byte[] keyBytes) {
		try {
			return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(keyBytes), "AES");
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] encrypt(byte[] src, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(src);
	}

	public static byte[] decrypt(byte[] src, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(src);
	}
}
