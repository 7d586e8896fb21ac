/*
 * Maps HorizontalOverflow values to and from their serialized text form. Values are written as the
 * lowercase constant name and read back regardless of letter case.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Converter for {@link HorizontalOverflow} instances.
 *
 */
public class HorizontalOverflowConverter implements Converter<HorizontalOverflow> {

    @Override
    public String convert(final HorizontalOverflow value) throws SerializationException {
        // HorizontalOverflow does not override toString, so this yields the lowercase constant
        // name, for example TRUNCATE becomes truncate.
        return value.toString().toLowerCase();
    }

    @Override
    public HorizontalOverflow deconvert(final String convertedValue) throws SerializationException {
        try {
            // Upper-casing first lets any letter case match, so "Truncate" and "truncate" both
            // give TRUNCATE.
            return HorizontalOverflow.valueOf(convertedValue.toUpperCase());
        } catch (IllegalArgumentException ex) {
            DOMMessagesService messages = DOMMessagesService.Instance.get();

            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertyHorizontalOverflow(),
                    I18NUtil.enumNames(HorizontalOverflow.values())));
        }
    }
}
