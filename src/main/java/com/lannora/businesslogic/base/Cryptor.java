/*
 * Static AES encrypt and decrypt over whole byte arrays; both go through run, so the same key
 * bytes serve for both directions.
 */
package com.lannora.businesslogic.base;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plain AES for the request envelope: AES/ECB/PKCS5Padding with a 16-byte (AES-128) key made
 * from the given key bytes, truncated to 16 bytes or padded with zero bytes up to 16.
 */
public class Cryptor {

	public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		return run(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		return run(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] run(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Arrays.copyOf fixes the key length: a 20-byte key keeps its first 16 bytes, and a
		// 10-byte key gets 6 zero bytes appended; a null key throws NullPointerException.
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
		return cipher.doFinal(data);
	}
}
