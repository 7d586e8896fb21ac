/*
 * Converts WrapText values to and from their lowercase names for serialization, so AFTER is
 * written as "after", and "after", "After" or "AFTER" all read back as AFTER. Null or empty text
 * reads as null. Any other name becomes a SerializationException with a localized message.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class WrapTextConverter implements Converter<WrapText>
{
    @Override
    public String convert(WrapText value) throws SerializationException
    {
        return value == null ? null : value.toString().toLowerCase();
    }

    @Override
    public WrapText deconvert(String convertedValue) throws SerializationException
    {
        try
        {
            // Only letter case is normalized, not spacing, so " start" fails valueOf and ends up
            // in the catch.
            return convertedValue == null || convertedValue.isEmpty() ? null :
                    WrapText.valueOf(convertedValue.toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            DOMMessagesService messages = DOMMessagesService.Instance.get();
            // The message names the property "wrap" and lists the allowed enum names, so the
            // caller sees both the rejected text and the valid choices.
            throw new SerializationException(messages.invalidEnumPropertyValue(
                    convertedValue, "wrap", I18NUtil.enumNames(WrapText.values())));
        }
    }
}
