/*
 * Converts LineSpacingType values to lowercase names and back, using FIXED when the text is null
 * or empty.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class LineSpacingTypeConverter implements Converter<LineSpacingType> {

    @Override
    public String convert(final LineSpacingType value) throws SerializationException {
        // Expects a non-null value. Locale.ROOT keeps the lowercase name independent of the
        // default locale.
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public LineSpacingType deconvert(final String convertedValue) throws SerializationException {
        if (convertedValue == null || convertedValue.isEmpty()) {
            // A missing value falls back to FIXED rather than failing.
            return LineSpacingType.FIXED;
        }

        try {
            // Any letter case is accepted, for example "at_least" gives AT_LEAST. Any other text
            // becomes a SerializationException naming all valid values.
            return LineSpacingType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            DOMMessagesService messages = DOMMessagesService.Instance.get();

            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue,
                    messages.propertyLineSpacingType(), I18NUtil.enumNames(LineSpacingType.values())));
        }
    }

}
