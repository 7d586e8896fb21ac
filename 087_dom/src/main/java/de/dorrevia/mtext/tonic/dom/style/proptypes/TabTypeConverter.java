/*
 * Maps tab types to lowercase names and back, treating missing text as LEFT.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Locale;

public class TabTypeConverter implements Converter<TabType>
{
    @Override public String convert(TabType value) throws SerializationException
    {
        // Expects a non-null value.
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Override public TabType deconvert(String convertedValue) throws SerializationException
    {
        try {
            // Text that Utils.isEmpty reports as empty gives LEFT rather than null; other text is
            // matched case-insensitively, so "left" gives LEFT, and an unknown name such as
            // "justify" becomes a SerializationException.
            return Utils.isEmpty(convertedValue) ? TabType.LEFT : TabType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException ex) {
            DOMMessagesService messages = DOMMessagesService.Instance.get();
            throw new SerializationException(messages.invalidEnumPropertyValue(
                convertedValue, messages.propertyTabType(), I18NUtil.enumNames(TabType.values())));
        }
    }
}
