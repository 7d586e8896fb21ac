/*
 * Maps stretch modes to lowercase names such as "keep_aspect_ratio" and parses them back
 * case-insensitively.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class StretchConverter implements Converter<Stretch>
{
    @Override public String convert(Stretch value) throws SerializationException
    {
        // Expects a non-null value.
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Override public Stretch deconvert(String convertedValue) throws SerializationException
    {
        try {
            // Requires non-null input, and "Scale_To_Fill" parses to SCALE_TO_FILL; an unknown
            // name becomes a SerializationException listing the valid modes.
            return Stretch.valueOf(convertedValue.toUpperCase(Locale.ROOT));            
        }
        catch (IllegalArgumentException ex) {
            DOMMessagesService messages = DOMMessagesService.Instance.get();
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue,
                messages.propertyStretch(), I18NUtil.enumNames(Stretch.values())));
        }
    }

}
