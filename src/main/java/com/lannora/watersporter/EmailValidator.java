/*
 * Regex checks on text: validate needs the whole string to look like an address, and
 * containAlphanumeric needs a letter and a digit anywhere in it.
 */
package com.lannora.watersporter;

import java.util.regex.Pattern;

/**
 * The rules RegisterActivity checks an e-mail address and a password against.
 */
public class EmailValidator {
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	private static final Pattern LETTER = Pattern.compile("[A-Za-z]");
	private static final Pattern DIGIT = Pattern.compile("[0-9]");

	public boolean validate(String email) {
		return EMAIL.matcher(email).matches();
	}

	/** True when the text holds at least one letter and at least one digit. */
	public boolean containAlphanumeric(String text) {
		return LETTER.matcher(text).find() && DIGIT.matcher(text).find();
	}
}
