/*
 * Maps DiffType values to their lowercase text and back, and turns unknown names into a
 * SerializationException with a localized message.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DiffTypeConverter implements Converter<DiffType> {
	@Override
	public String convert(DiffType value) throws SerializationException {
		return value.toString().toLowerCase();
	}

	@Override
	public DiffType deconvert(String convertedValue) throws SerializationException {
		try {
			// Matching ignores case, so "content_added" and "CONTENT_ADDED" both give
			// CONTENT_ADDED. Null input throws NullPointerException from toUpperCase before the
			// catch is reached.
			return DiffType.valueOf(convertedValue.toUpperCase());
		} catch (IllegalArgumentException cause) {
			final DOMMessagesService messages = DOMMessagesService.Instance.get();
			throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertyDiffType(), I18NUtil.enumNames(DiffType.values())));
		}
	}
}
