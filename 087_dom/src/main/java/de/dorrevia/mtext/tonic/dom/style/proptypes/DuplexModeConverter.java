/*
 * Maps DuplexMode values to lowercase text and back using Locale.ROOT, so the result does not
 * depend on the default locale. An unknown name raises a SerializationException whose message
 * lists the valid values.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class DuplexModeConverter implements Converter<DuplexMode> {
	@Override
	public String convert(DuplexMode value) throws SerializationException {
		return value.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public DuplexMode deconvert(String convertedValue) throws SerializationException {
		try {
			// Matching ignores case, so "duplex_long_edge" gives DUPLEX_LONG_EDGE. Null input
			// throws NullPointerException, which the catch does not handle.
			return DuplexMode.valueOf(convertedValue.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException cause) {
			final DOMMessagesService messages = DOMMessagesService.Instance.get();
			throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertyDuplexMode(), I18NUtil.enumNames(DuplexMode.values())));
		}
	}
}
