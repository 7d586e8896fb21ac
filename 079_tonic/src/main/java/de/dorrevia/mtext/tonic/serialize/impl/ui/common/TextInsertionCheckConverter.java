/*
 * Maps TextInsertionCheck enum constants to and from their lower-case names; null passes through
 * unchanged in both directions.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheck;

public class TextInsertionCheckConverter implements Converter<TextInsertionCheck> {

	@Override
	public String convert(TextInsertionCheck value) throws SerializationException {
		return value == null ? null : value.name().toLowerCase();
	}

	@Override
	public TextInsertionCheck deconvert(String convertedValue) throws SerializationException {
		try {
			// Upper-casing makes reading case-insensitive, so "Foo", "foo" and "FOO" would all
			// resolve to a constant FOO. Text that matches no constant becomes a
			// SerializationException quoting the text.
			return convertedValue == null ? null : TextInsertionCheck.valueOf(convertedValue.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new SerializationException("Invalid text insertion check value '" + convertedValue + "'");
		}
	}

	
}
