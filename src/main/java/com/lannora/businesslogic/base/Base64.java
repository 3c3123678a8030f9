/*
 * Base64 helpers over the JDK codec that report decoding errors as IOException, so callers catch
 * only one exception type.
 */
package com.lannora.businesslogic.base;

import java.io.IOException;

/**
 * Standard Base64 (padded), a thin wrapper over java.util.Base64. Decoding skips line breaks.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] encodeBytesToBytes(byte[] source) {
		return java.util.Base64.getEncoder().encode(source);
	}

	public static byte[] decode(String source) throws IOException {
		return decode(source.getBytes("US-ASCII"));
	}

	/**
	 * Malformed input such as bad padding raises IllegalArgumentException in the JDK, which is
	 * rethrown as IOException with it as the cause.
	 */
	public static byte[] decode(byte[] source) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(source);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
