/*
 * Maps PageOrientation values to lowercase text for serialization and back, by lowercasing
 * toString output and upper-casing text for an enum name lookup.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.PageOrientation;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class PageOrientationConverter implements Converter<PageOrientation> {
	
	public String convert(PageOrientation value) throws SerializationException {
		// Locale.ROOT keeps the case mapping the same under every default locale.
		return value.toString().toLowerCase(Locale.ROOT);
	}
	
	public PageOrientation deconvert(String convertedValue) throws SerializationException {
		if (convertedValue == null)
			return null;
		
		return PageOrientation.valueOf(convertedValue.toUpperCase(Locale.ROOT));
	}

}
