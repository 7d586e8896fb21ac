/*
 * Maps span wrap values to lowercase names and parses them back case-insensitively.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class SpanWrapConverter implements Converter<SpanWrap>
{

    @Override public String convert(SpanWrap value) throws SerializationException
    {
        // Expects a non-null value.
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Override public SpanWrap deconvert(String convertedValue) throws SerializationException
    {
        try {
            // Input must not be null; an unknown name such as "maybe" becomes a
            // SerializationException that names the property "wrap" and lists the three valid
            // values.
            return SpanWrap.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException ex) {
            DOMMessagesService messages = DOMMessagesService.Instance.get();
            throw new SerializationException(messages.invalidEnumPropertyValue(
                convertedValue, "wrap", I18NUtil.enumNames(SpanWrap.values())));
        }
    }

}
