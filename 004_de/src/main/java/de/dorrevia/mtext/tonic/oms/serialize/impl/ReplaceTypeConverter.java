/*
 * Converts ReplaceType values to lowercase text and back, upper-casing text to find the constant
 * by name; null text gives null.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.ReplaceType;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class ReplaceTypeConverter implements Converter<ReplaceType> {
	
	public String convert(ReplaceType value) throws SerializationException {
		// The value must be non-null, because toString is called on it directly.
		return value.toString().toLowerCase(Locale.ROOT);
	}
	
	public ReplaceType deconvert(String convertedValue) throws SerializationException {
		if (convertedValue == null)
			return null;
		
		return ReplaceType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
	}

}
