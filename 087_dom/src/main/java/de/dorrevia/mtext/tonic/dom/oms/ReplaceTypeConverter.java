package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

/**
 * Maps ReplaceType to and from lower-case text, e.g. EQ_LENGTH to "eq_length".
 */
public class ReplaceTypeConverter implements Converter<ReplaceType> {

	@Override
	public String convert(ReplaceType value) throws SerializationException {
		// Locale.ROOT keeps case conversion independent of the default locale.
		String val = value.toString().toLowerCase(Locale.ROOT);
		return val;
	}

	@Override
	public ReplaceType deconvert(String convertedValue)
			throws SerializationException {
		// A null string gives INSERT; an unknown name makes valueOf throw
		// IllegalArgumentException.
		ReplaceType type = ReplaceType.INSERT;
		if (convertedValue != null) {
			type = ReplaceType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
		}
		return type;
	}

}
