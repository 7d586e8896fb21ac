/*
 * Converts NumberingFormat values to lowercase constant names and back, ignoring case, with the
 * root locale so case mapping does not depend on the default locale.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class NumberingFormatConverter implements Converter<NumberingFormat> {

	@Override
	public String convert(NumberingFormat value) throws SerializationException {
		return value.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public NumberingFormat deconvert(String convertedValue) throws SerializationException {
		try {
			if (convertedValue == null) {
				// Null text passes through as null instead of raising an error.
				return null;
			}
			return NumberingFormat.valueOf(convertedValue.toUpperCase(Locale.ROOT));
		}
		catch (IllegalArgumentException e) {
			// Any unmatched name, such as 'decimal', ends here as a SerializationException naming
			// the property and listing the allowed values.
			DOMMessagesService messages = DOMMessagesService.Instance.get();
			throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertyNumberingFormat(), I18NUtil.enumNames(NumberingFormat.values())));
		}
	}
}
