/*
 * Converts vertical overflow settings to and from lower-case text, reading the input without
 * regard to case.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class VerticalOverflowConverter implements Converter<VerticalOverflow>
{
    public String convert(VerticalOverflow value) throws SerializationException
    {
        return value.toString().toLowerCase();
    }

    public VerticalOverflow deconvert(String convertedValue) throws SerializationException
    {
        // Null or empty input falls back to DEFAULT rather than failing.
        if (convertedValue == null || convertedValue.length() == 0)
        {
            return VerticalOverflow.DEFAULT;
        }
        try
        {
            // Example: "Truncate" upper-cases to TRUNCATE; a name outside the four values throws
            // IllegalArgumentException.
            return VerticalOverflow.valueOf(convertedValue.toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            final DOMMessagesService messages = DOMMessagesService.Instance.get();
            // Reports the bad value with the list of all four allowed names.
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertyVerticalOverflow(),
                    I18NUtil.enumNames(VerticalOverflow.values())));
        }
    }
}
