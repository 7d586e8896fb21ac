/*
 * Converts MarkerOperation to its lowercase name and back. Unlike the scope and occurrence
 * converters, missing text reads as CONCAT rather than null, so a deconverted operation is never
 * null, and an unknown name throws.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class MarkerOperationConverter implements Converter<MarkerOperation > {

	@Override
	public String convert(MarkerOperation value) throws SerializationException {
		return value.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public MarkerOperation deconvert(String convertedValue) throws SerializationException {
		return convertedValue == null ? MarkerOperation.CONCAT
		        : MarkerOperation.valueOf(convertedValue.toUpperCase(Locale.ROOT));
	}
}
