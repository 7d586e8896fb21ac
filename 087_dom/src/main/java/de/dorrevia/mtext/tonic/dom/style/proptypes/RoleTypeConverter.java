/*
 * Converts roles to their mixed-case names and parses names back to constants case-insensitively.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class RoleTypeConverter implements Converter<RoleType>
{
    @Override
    public String convert(RoleType value) throws SerializationException
    {
        // Null stays null; otherwise the mixed-case role name is written.
        return value == null ? null : value.toString();
    }

    @Override
    public RoleType deconvert(String convertedValue) throws SerializationException
    {
        try
        {
            // Upper-casing with the root locale makes "blockquote" and "BlockQuote" both match
            // BLOCKQUOTE; an empty string matches no constant and ends in the catch.
            return convertedValue == null ? null : RoleType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException ex)
        {
            DOMMessagesService messages = DOMMessagesService.Instance.get();
            
            throw new SerializationException(messages.invalidEnumPropertyValue(
                convertedValue, messages.propertyRole(),
                I18NUtil.enumNames(RoleType.values())));
        }
    }
}
