/*
 * Converts units of measure to and from their text form: convert gives the lower-case name, and
 * deconvert reads any case.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Locale;

public class UnitConverter implements Converter<UnitValue.Unit>
{

    public String convert(UnitValue.Unit value) throws SerializationException
    {
        return value.toString().toLowerCase();
    }

    public UnitValue.Unit deconvert(String convertedValue) throws SerializationException
    {
        try
        {
            // Empty input defaults to CM; "Mm" upper-cases to MM, while "%" is rejected here
            // because only enum names match.
            return Utils.isEmpty(convertedValue) ? UnitValue.Unit.CM : UnitValue.Unit.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e)
        {
            final DOMMessagesService messages = DOMMessagesService.Instance.get();
            // The message lists every unit name, RELATIVE included.
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, "Unit",
                    I18NUtil.enumNames(UnitValue.Unit.values())));
        }
    }
    
}
