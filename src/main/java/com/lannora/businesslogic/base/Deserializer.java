/*
 * Contract ServerRequest relies on: deserialize runs first and getReturnCode after it, so the code
 * may come from the parse.
 */
package com.lannora.businesslogic.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a server answer into its result; getReturnCode tells the code the answer carried.
 */
public interface Deserializer {
	Object deserialize(InputStream inputStream) throws IOException;

	int getReturnCode();
}
