/*
 * Deserializer for plain-text answers, with no return code of its own.
 */
package com.lannora.businesslogic.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Answers the decrypted answer as it came, as one String.
 */
public class GenericStringParser implements Deserializer {

	@Override
	public Object deserialize(InputStream inputStream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		// Collects all bytes before decoding, so a UTF-8 character split across two reads stays
		// whole; an empty stream gives an empty string.
		while ((length = inputStream.read(buffer)) != -1) {
			output.write(buffer, 0, length);
		}
		return output.toString("UTF-8");
	}

	@Override
	public int getReturnCode() {
		return XMLRequest.SUCCESS;
	}
}
