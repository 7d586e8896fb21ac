/*
 * Converts table footer occurrence values to and from their serialized text: convert lower-cases
 * the enum name, and deconvert upper-cases the input and looks up the constant, so matching
 * ignores case.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class TableFooterOccurrenceConverter implements Converter<TableFooterOccurrence>
{
    public TableFooterOccurrenceConverter()
    {
    }
    
    public String convert(TableFooterOccurrence value) throws SerializationException
    {
        String val = value.toString().toLowerCase();
        return val;
    }

    public TableFooterOccurrence deconvert(String convertedValue) throws SerializationException
    {
        try
        {
            // Empty input yields ALL; otherwise "all_but_last" upper-cases to ALL_BUT_LAST, and an
            // unknown name makes valueOf throw IllegalArgumentException, which is caught below.
            return Utils.isEmpty(convertedValue) ? TableFooterOccurrence.ALL : TableFooterOccurrence.valueOf(convertedValue.toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            final DOMMessagesService messages = DOMMessagesService.Instance.get();
            // Reports the bad value together with every allowed footer name.
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertyTableFooterPosition(),
                    I18NUtil.enumNames(TableFooterOccurrence.values())));
        }
    }
}
