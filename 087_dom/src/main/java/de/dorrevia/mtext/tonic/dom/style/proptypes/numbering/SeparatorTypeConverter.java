/*
 * Converts SeparatorType to lowercase names and back, passing null through and reporting unknown
 * names as a SerializationException that lists the allowed values.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SeparatorTypeConverter implements Converter<SeparatorType> {

	@Override
	public String convert(SeparatorType value) throws SerializationException {
		return value.toString().toLowerCase();
	}

	@Override
	public SeparatorType deconvert(String convertedValue) throws SerializationException {
		try {
			// Null input returns null instead of throwing.
			if (convertedValue == null) {
				return null;
			}
			// Matching ignores case, so 'Tab' and 'TAB' both give TAB.
			return SeparatorType.valueOf(convertedValue.toUpperCase());
		}
		catch (IllegalArgumentException e) {
			DOMMessagesService messages = DOMMessagesService.Instance.get();
			throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertySeparator(), I18NUtil.enumNames(SeparatorType.values())));
		}
	}
}
