/*
 * Maps ColumnRuleStyle values to and from their lower-case names, such as dotted.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class ColumnRuleStyleConverter implements Converter<ColumnRuleStyle> {
    @Override
    public String convert(ColumnRuleStyle value) throws SerializationException {
        return value.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Input is upper-cased with Locale.ROOT, so any letter case matches and locales with special
     * casing rules, such as Turkish, leave the letters unchanged. An unknown name raises a
     * SerializationException listing all allowed names.
     */
    @Override
    public ColumnRuleStyle deconvert(String convertedValue) throws SerializationException {
        try {
            return ColumnRuleStyle.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e) {
            DOMMessagesService messages = DOMMessagesService.Instance.get();
            throw new SerializationException(
                                                        messages.invalidEnumPropertyValue(convertedValue, messages.propertyColumnRule(), I18NUtil.enumNames(ColumnRuleStyle
                                                                .values())));
        }
    }
}
