/*
 * Converts ReplaceScope values to lowercase text and back, returning null for null text;
 * Locale.ROOT keeps the mapping the same under every default locale.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.ReplaceScope;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class ReplaceScopeConverter implements Converter<ReplaceScope> {
	
	public String convert(ReplaceScope value) throws SerializationException {
		return value.toString().toLowerCase(Locale.ROOT);
	}
	
	public ReplaceScope deconvert(String convertedValue) throws SerializationException {
		if (convertedValue == null)
			return null;
		
		// Text naming no constant throws IllegalArgumentException from valueOf.
		return ReplaceScope.valueOf(convertedValue.toUpperCase(Locale.ROOT));
	}

}
