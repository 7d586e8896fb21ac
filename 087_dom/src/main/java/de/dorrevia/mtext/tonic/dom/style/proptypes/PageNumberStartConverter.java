/*
 * Maps page number start values to text and back. deconvert returns null for null or empty text
 * and rejects other non-numeric text with a SerializationException. convert passes every value
 * except the sentinel on to the integer converter.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

/**
 * Converts the page number start value; "continue" stands for {@link Integer#MIN_VALUE}.
 */
public class PageNumberStartConverter extends IntegerConverter implements Converter<Integer> {

	@Override
	public String convert(Integer value) throws SerializationException {
		if (value != null && value == Integer.MIN_VALUE) {
			return "continue";
		}
		return super.convert(value);
	}

	@Override
	public Integer deconvert(String convertedValue) throws SerializationException {
		if ("continue".equals(convertedValue)) {
			return Integer.MIN_VALUE;
		}
		try {
			// Reached only after the keyword check, so "continue" never gets to Integer.valueOf.
			// For example, "007" parses to 7, while "7.0" is rejected.
			return (Utils.isEmpty(convertedValue) ? null : Integer.valueOf(convertedValue));
		} catch (NumberFormatException e) {
			throw new SerializationException("Expected an integer or \"continue\", but got \"" + convertedValue
					+ "\"");
		}
	}

}
