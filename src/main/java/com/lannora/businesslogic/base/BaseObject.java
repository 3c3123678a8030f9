/*
 * Base for objects that write themselves into a request with serialize and, as Deserializer, read
 * the answers back.
 */
package com.lannora.businesslogic.base;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An object that goes into a request as XML and reads answers back.
 */
public abstract class BaseObject implements Deserializer {

	public abstract String serialize(Context aContext);

	/** Opens the file for writing, or answers null when it can't be opened. */
	protected OutputStream createFile(String aFilename) {
		try {
			return new FileOutputStream(aFilename);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
