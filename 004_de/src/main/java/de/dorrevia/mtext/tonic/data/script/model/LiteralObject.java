/*
 * Represents a literal whose value is printed unquoted as script code. getJSDate builds a
 * JavaScript Date constructor call from a java.util.Date, and isDateValue recognizes that prefix.
 */
package de.dorrevia.mtext.tonic.data.script.model;

import java.util.Date;

public class LiteralObject extends Literal {
	private static final String DATE_PREFIX = "new Date(";

	public LiteralObject(String value) {
		super(value);
	}

	@Override
	public String toString() {
		return getValue();
	}

	public static String getJSDate(Date date) {
		if (date != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(DATE_PREFIX);
			builder.append(1900 + date.getYear());
			builder.append(", ");
			// Date.getMonth is zero-based like the JavaScript Date constructor, so March prints as
			// 2.
			builder.append(date.getMonth());
			builder.append(", ");
			builder.append(date.getDate());
			builder.append(")");
			return builder.toString();
		} else {
			return null;
		}
	}

	public static boolean isDateValue(String s) {
		if (s != null && s.startsWith(DATE_PREFIX)) {
			return true;
		} else {
			return false;
		}
	}
}
