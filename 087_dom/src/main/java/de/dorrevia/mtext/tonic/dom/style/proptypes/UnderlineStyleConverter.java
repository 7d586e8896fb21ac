/*
 * Converts underline styles to and from lower-case text, using the root locale for both case
 * changes so results do not depend on the default locale.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Locale;

public class UnderlineStyleConverter implements Converter<UnderlineStyle>
{
    public UnderlineStyleConverter()
    {
    }
    
    public String convert(UnderlineStyle value) throws SerializationException
    {
        return value.toString().toLowerCase(Locale.ROOT);
    }

    public UnderlineStyle deconvert(String convertedValue) throws SerializationException
    {
        try
        {
            // Empty input yields DEFAULT; "dots" becomes DOTS, and an unknown name makes valueOf
            // throw IllegalArgumentException, which is caught below.
            return Utils.isEmpty(convertedValue) ? UnderlineStyle.DEFAULT : UnderlineStyle.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e)
        {
            final DOMMessagesService messages = DOMMessagesService.Instance.get();
            // Reports the rejected value and all allowed style names.
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertyUnderlineStyle(),
                    I18NUtil.enumNames(UnderlineStyle.values())));
        }
    }
}
