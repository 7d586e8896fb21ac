package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

/**
 * Maps ReplaceScope to and from lower-case text, e.g. COPIES to "copies".
 */
public class ReplaceScopeConverter implements Converter<ReplaceScope> {

	@Override
	public String convert(ReplaceScope value) throws SerializationException {
		// Locale.ROOT keeps case conversion independent of the default locale.
		String val = value.toString().toLowerCase(Locale.ROOT);
		return val;
	}

	@Override
	public ReplaceScope deconvert(String convertedValue)
			throws SerializationException {
		// A null string gives ALL; an unknown name makes valueOf throw IllegalArgumentException.
		ReplaceScope type = ReplaceScope.ALL;
		if (convertedValue != null) {
			type = ReplaceScope.valueOf(convertedValue.toUpperCase(Locale.ROOT));
		}
		return type;
	}

}
