/*
 * Maps PageSide values to lowercase names and back, ignoring case when reading, so "Front" becomes
 * FRONT. Unknown names become a SerializationException with a localized message that lists the
 * allowed values.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class PageSideConverter implements Converter<PageSide> {

	@Override
	public String convert(PageSide value) throws SerializationException {
		return value.toString().toLowerCase();
	}

	@Override
	public PageSide deconvert(String convertedValue) throws SerializationException {
		try {
			// Only the IllegalArgumentException thrown by valueOf is turned into the localized
			// error.
			return PageSide.valueOf(convertedValue.toUpperCase());
		} catch (IllegalArgumentException e) {
			DOMMessagesService messages = DOMMessagesService.Instance.get();
			throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue,
					messages.propertyPageSide(), I18NUtil.enumNames(PageSide.values())));
		}
	}

}
