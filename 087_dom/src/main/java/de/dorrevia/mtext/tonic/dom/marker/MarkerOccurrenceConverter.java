/*
 * Maps MarkerOccurrence to and from its lowercase constant name for serialization. Null text reads
 * back as null, and text that matches no constant makes valueOf throw IllegalArgumentException.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class MarkerOccurrenceConverter implements Converter<MarkerOccurrence> {

	@Override
	public String convert(MarkerOccurrence value) throws SerializationException {
		return value.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public MarkerOccurrence deconvert(String convertedValue) throws SerializationException {
		MarkerOccurrence position = null;
		if (convertedValue != null) {
			// Case is ignored, so "all_before" and "ALL_BEFORE" both give ALL_BEFORE.
			position = MarkerOccurrence.valueOf(convertedValue.toUpperCase(Locale.ROOT));
		}
		return position;
	}
}
