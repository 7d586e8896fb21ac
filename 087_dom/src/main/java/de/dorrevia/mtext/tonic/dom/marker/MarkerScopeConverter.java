/*
 * Serializes MarkerScope as its lowercase name, for example LOGICALDOCUMENT as "logicaldocument",
 * and parses it back ignoring case. Null text gives a null scope, and an unknown name makes
 * valueOf throw.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class MarkerScopeConverter implements Converter<MarkerScope> {

	@Override
	public String convert(MarkerScope value) throws SerializationException {
		return value.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public MarkerScope deconvert(String convertedValue) throws SerializationException {
		MarkerScope scope = null;
		if (convertedValue != null) {
			scope = MarkerScope.valueOf(convertedValue.toUpperCase(Locale.ROOT));
		}
		return scope;
	}
}
