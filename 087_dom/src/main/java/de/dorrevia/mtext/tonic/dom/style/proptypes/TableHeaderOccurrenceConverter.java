/*
 * Converts table header occurrence values to and from lower-case text, using the root locale so
 * that case changes do not depend on the default locale.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Locale;

public class TableHeaderOccurrenceConverter implements Converter<TableHeaderOccurrence>
{
    public TableHeaderOccurrenceConverter()
    {
    }
    
    public String convert(TableHeaderOccurrence value) throws SerializationException
    {
        String val = value.toString().toLowerCase(Locale.ROOT);
        return val;
    }

    public TableHeaderOccurrence deconvert(String convertedValue) throws SerializationException
    {
        try
        {
            // Empty input yields ALL; "all_but_first" upper-cases to ALL_BUT_FIRST, and an unknown
            // name makes valueOf throw IllegalArgumentException.
            return Utils.isEmpty(convertedValue) ? TableHeaderOccurrence.ALL : TableHeaderOccurrence.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e)
        {
            final DOMMessagesService messages = DOMMessagesService.Instance.get();
            // Reports the rejected value together with every allowed header name.
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertyTableHeaderPosition(),
                    I18NUtil.enumNames(TableHeaderOccurrence.values())));
        }
    }
}
