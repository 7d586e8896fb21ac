/*
 * Joins a String array into one comma-separated string and splits it back, escaping each comma or
 * backslash inside an element with a preceding backslash. A null or empty array converts to null,
 * and null or empty text deconverts to null.
 */
package de.dorrevia.mtext.tonic.serialize;

import java.util.ArrayList;

/**
 * Converter which converts an array of strings into a single string separated by
 * commas.
 * 
 */
public class StringArrayConverter implements Converter<String[]> {

	@Override
	public boolean isArrayConverter() {
		return true;
	}

	@Override
	public String convert(String[] value) {
		if (value == null || value.length == 0) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		for (int i = 0; i < value.length; ++i) {
			if (i > 0) {
				result.append(',');
			}
			result.append(escape(value[i]));
		}
		return result.toString();
	}

	private String escape(String value) {
		if (value.indexOf(',') < 0 && value.indexOf('\\') < 0) {
			return value;
		}
		StringBuilder result = new StringBuilder(value);
		for (int i = 0; i < result.length(); ++i) {
			char c = result.charAt(i);
			if (c == ',' || c == '\\') {
				result.insert(i, '\\');
				// Skips the character just shifted right so it is not escaped again; for example
				// a,b becomes a\,b.
				++i;
			}
		}
		return result.toString();
	}

	@Override
	public String[] deconvert(String convertedValue) {
		if (convertedValue == null || convertedValue.length() == 0) {
			return null;
		}

		ArrayList<String> result = new ArrayList<String>();
		StringBuilder val = new StringBuilder();
		boolean comma = false;
		boolean esc = false;
		for (int i = 0; i < convertedValue.length(); ++i) {
			char c = convertedValue.charAt(i);
			if (esc) {
				val.append(c);
				esc = false;
			} else {
				switch (c) {
				case ',':
					comma = true;
					result.add(val.toString());
					val.setLength(0);
					break;
				case '\\':
					esc = true;
					comma = false;
					break;
				default:
					comma = false;
					val.append(c);
					break;
				}
			}
		}
		// The comma flag keeps a trailing empty element: a, splits into a and an empty string,
		// while a alone gives one element.
		if (comma || val.length() > 0) {
			result.add(val.toString());
		}
		return result.toArray(new String[result.size()]);
	}
}
