/*
 * Turns responsive values into text such as 1.5fr or auto and parses such text back. Parsing takes
 * the letters after the last digit as the unit, with pixels as the default.
 */
package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.responsive.ResponsiveValue.ResponsiveUnit;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ResponsiveValueConverter implements Converter<ResponsiveValue> {

	@Override
	public String convert(ResponsiveValue value) throws SerializationException {
		// Identity check against the shared constant; all other values rely on
		// ResponsiveValue.toString.
		if (value == ResponsiveValue.RESPONSIVE_AUTO) {
			return "auto";
		}
		return value.toString();
	}

	@Override
	public ResponsiveValue deconvert(String convertedValue) throws SerializationException {
		if (convertedValue == null) {
			return null;
		}

		String value = convertedValue;

		if ("auto".equals(value)) {
			return ResponsiveValue.RESPONSIVE_AUTO;
		}

		ResponsiveUnit unit = ResponsiveUnit.PIXEL;

		// Scans from the end: for 1.5fr the first digit-like character is 5 at index 2, leaving
		// unit fr and number 1.5; text with no digit keeps PIXEL and fails parsing below.
		for (int i = convertedValue.length() - 1; i >= 0; i--) {
			char c = convertedValue.charAt(i);

			// If we encounter a digit (the end of the value) take all of this as
			// unit starting with the next character
			if ((c >= '0' && c <= '9') || c == '.' || c == ',') {
				try {
					unit = getUnit(convertedValue.substring(i + 1));
				} catch (IllegalArgumentException e) {
					throw new SerializationException("Invalid responsive value : " + value);
				}
				value = convertedValue.substring(0, i + 1);
				break;
			}
		}

		try {
			return new ResponsiveValue(Double.parseDouble(value), unit);
		} catch (NumberFormatException e) {
			throw new SerializationException("Invalid responsive value : " + value);
		}
	}

	/**
	 * An empty suffix means pixels, so 300 parses as 300 px; other names match case-insensitively,
	 * and an unknown one raises the exception that deconvert reports.
	 */
	private ResponsiveUnit getUnit(String unitName) throws IllegalArgumentException {
		if (unitName.length() == 0) {
			return ResponsiveUnit.PIXEL;
		}
		for (ResponsiveUnit unit : ResponsiveUnit.values()) {
			if (unit.getUnit().equals(unitName.toLowerCase())) {
				return unit;
			}
		}
		throw new IllegalArgumentException();
	}

}
