/*
 * Converts CombType values to and from their lowercase text form for serialization, and on reading
 * also accepts empty input and the words "true" and "false".
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class CombTypeConverter implements Converter<CombType> {

	@Override
	public String convert(CombType value) throws SerializationException {
		return value.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public CombType deconvert(String convertedValue) throws SerializationException {
		// Null or empty text gives NONE rather than an error, so an absent value reads as no comb.
		if (convertedValue == null || convertedValue.isEmpty()) {
			return CombType.NONE;
		} else if ("true".equalsIgnoreCase(convertedValue)) {
			return CombType.COMB;
		} else if ("false".equalsIgnoreCase(convertedValue)) {
			return CombType.NONE;
		} else {
			try {
				return CombType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
			}
			catch (IllegalArgumentException cause) {
				// An unknown name becomes a SerializationException whose message lists every valid
				// constant name.
				final DOMMessagesService messages = DOMMessagesService.Instance.get();
				throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, "comb", I18NUtil.enumNames(CombType.values())));
			}
		}			
	}

}
