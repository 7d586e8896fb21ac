/*
 * Writes rotations as their angle in degrees and reads angle text back into a rotation.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RotationConverter implements Converter<Rotation>
{
    @Override
    public String convert(Rotation value) throws SerializationException
    {
        return value == null ? null : value.toString();
    }

    @Override
    public Rotation deconvert(String convertedValue) throws SerializationException
    {
        try
        {
            // Text such as "90" gives CCW_90, while a number with no matching rotation, such as
            // "45", gives null; non-numeric text throws NumberFormatException, which is an
            // IllegalArgumentException and so reaches the catch.
            return convertedValue == null ? null : Rotation.fromAngle(Integer.valueOf(convertedValue));
        }
        catch (IllegalArgumentException ex)
        {
            DOMMessagesService messages = DOMMessagesService.Instance.get();
            throw new SerializationException(messages.invalidEnumPropertyValue(
                convertedValue, messages.propertyAlignment(),
                I18NUtil.enumNames(Alignment.values())));
        }
    }
}
