/*
 * Maps LegendPosition constants to and from lowercase strings. Locale.ROOT is used in both
 * directions so that the default locale, such as Turkish case rules for i, cannot change the
 * mapping.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.style.proptypes.LegendPosition;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class LegendPositionConverter implements Converter<LegendPosition> {
	public String convert(LegendPosition value) throws SerializationException {
		return value == null ? null : value.name().toLowerCase(Locale.ROOT);
	}

	public LegendPosition deconvert(String convertedValue) throws SerializationException {
		// Null and empty input both give null, matching what convert returns for a null position.
		if(convertedValue == null || convertedValue.isEmpty()) return null;
		
		try {
			return LegendPosition.valueOf(convertedValue.toUpperCase(Locale.ROOT));
		} catch(IllegalArgumentException ex) {
			// An unknown name is reported with its text as a SerializationException rather than an
			// IllegalArgumentException.
			throw new SerializationException("Invalid LegendPosition value '" + convertedValue + "'");
		}
	}
}
