/*
 * Maps BulletSymbol values to and from lowercase constant names, using the root locale for case
 * mapping so results do not depend on the default locale, and reports unreadable text as a
 * SerializationException listing the allowed names.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class BulletSymbolConverter implements Converter<BulletSymbol> {

	@Override
	public String convert(BulletSymbol value) throws SerializationException {
		return value.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public BulletSymbol deconvert(String convertedValue) throws SerializationException {
		try {
			if (convertedValue == null) {
				// Unlike the other enum converters here, null is rejected: this throw is caught
				// below and reported like any unknown name.
				throw new IllegalArgumentException();
			}
			return BulletSymbol.valueOf(convertedValue.toUpperCase(Locale.ROOT));
		}
		catch (IllegalArgumentException e) {
			DOMMessagesService messages = DOMMessagesService.Instance.get();
			throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertyBulletSymbol(), I18NUtil.enumNames(BulletSymbol.values())));
		}
	}
}
