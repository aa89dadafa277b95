package com.solrevex.extension.sharepoint.utils;

import java.time.Instant;
import java.time.format.DateTimeParseException;

/**
 * Tells whether a text can be parsed as an integer, a double or an instant.
 */
public final class DataTypeCheck {

	private DataTypeCheck() {
	}

	/**
	 * True exactly when {@link Integer#parseInt(String)} accepts the value.
	 */
	public static boolean isInteger(String value) {
		try {
			// parseInt also throws NumberFormatException for null, so null gives false without a
			// second catch.
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * True exactly when {@link Double#parseDouble(String)} accepts the value.
	 */
	public static boolean isDouble(String value) {
		try {
			// parseDouble throws NullPointerException on null, hence the extra catch.
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException | NullPointerException e) {
			return false;
		}
	}

	/**
	 * True exactly when {@link Instant#parse(CharSequence)} accepts the value.
	 */
	public static boolean isDate(String value) {
		try {
			// Needs a full ISO-8601 instant with time and zone, so a bare date gives false.
			Instant.parse(value);
			return true;
		} catch (DateTimeParseException | NullPointerException e) {
			return false;
		}
	}
}
