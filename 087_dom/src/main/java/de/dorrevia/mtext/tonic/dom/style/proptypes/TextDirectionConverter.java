/*
 * Converts text direction values to and from lower-case text, reading the input without regard to
 * case.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TextDirectionConverter implements Converter<TextDirection>
{
    public String convert(TextDirection value) throws SerializationException
    {
        return value.toString().toLowerCase();
    }
    
    public TextDirection deconvert(String convertedValue) throws SerializationException
    {
        // Null or empty input yields null rather than a default direction, so callers must handle
        // a missing value.
        if (convertedValue == null || convertedValue.isEmpty())
        {
            return null;
        }
        try
        {
            return TextDirection.valueOf(convertedValue.toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            final DOMMessagesService messages = DOMMessagesService.Instance.get();
            // The message names the property with a fixed label and lists every allowed direction.
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, "direction", I18NUtil.enumNames(TextDirection.values())));
        }
    }
}
