/*
 * Converts InlineFieldType values to lowercase names and back. Null passes through in both
 * directions, and an empty string is read as no value.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

/**
 * Converter for {@link InlineFieldType} instances.
 *
 */
public class InlineFieldTypeConverter implements Converter<InlineFieldType> {

    @Override
    public String convert(final InlineFieldType value) throws SerializationException {
        // Locale.ROOT keeps the case mapping the same whatever the default locale, so CHECKBOX
        // becomes checkbox.
        return value == null ? null : value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public InlineFieldType deconvert(final String convertedValue) throws SerializationException {
        if (convertedValue == null || convertedValue.isEmpty()) {
            return null;
        }

        try {
            return InlineFieldType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ex) {
            DOMMessagesService messages = DOMMessagesService.Instance.get();

            // The error lists the names of every InlineFieldType value, including those for which
            // isFieldTypeMatcherValue is false.
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertyAlign(),
                    I18NUtil.enumNames(InlineFieldType.values())));
        }
    }
}
