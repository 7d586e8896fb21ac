/*
 * Maps radio button shapes to lowercase names and back using Locale.ROOT, so case mapping does not
 * depend on the default locale.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class RadioButtonShapeConverter implements Converter<RadioButtonShape> {

	@Override
	public String convert(RadioButtonShape value) throws SerializationException {
		// Null becomes the empty string, which deconvert turns back into null, so an unset value
		// survives a round trip.
		return (value == null ? "" : value.toString().toLowerCase(Locale.ROOT));
	}

	@Override
	public RadioButtonShape deconvert(String convertedValue) throws SerializationException {
		if (convertedValue == null || convertedValue.length() == 0) {
			return null;
		}
		try {
			// Ignores case: "Circle" yields CIRCLE. Unknown names such as "oval" raise a
			// SerializationException with a localized message listing the valid shapes.
			return RadioButtonShape.valueOf(convertedValue.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			DOMMessagesService messages = DOMMessagesService.Instance.get();
			throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue,
					messages.propertyRadioButtonShape(), I18NUtil.enumNames(RadioButtonShape.values())));
		}
	}

}
