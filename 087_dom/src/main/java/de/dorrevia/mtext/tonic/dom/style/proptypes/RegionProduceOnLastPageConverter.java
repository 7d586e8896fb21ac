/*
 * Maps the last-page rule to and from its lowercase text form, for example AVOID to "avoid" and
 * "Only" back to ONLY.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class RegionProduceOnLastPageConverter implements Converter<RegionProduceOnLastPage>
{
    @Override public String convert(RegionProduceOnLastPage value) throws SerializationException {
        // A null rule is written as an empty string, which deconvert turns back into null.
        return value == null ? "" : value.toString().toLowerCase(Locale.ROOT);
    }

    @Override public RegionProduceOnLastPage deconvert(String convertedValue) throws SerializationException
    {
        // Null and empty input both mean the property is unset.
        if (convertedValue == null || convertedValue.length() == 0)
            return null;
        
        try {
            return RegionProduceOnLastPage.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException ex) {
            // An unknown name becomes a SerializationException whose localized message lists the
            // valid rule names.
            DOMMessagesService messages = DOMMessagesService.Instance.get();
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue,
                messages.propertyProduceOnLastPage(), I18NUtil.enumNames(RegionProduceOnLastPage.values())));
        }
    }
}
