/*
 * Converts NextCaseCorrection values to and from serialized text. Constants are written in lower
 * case and read back case-insensitively. Text that names no constant becomes a
 * SerializationException with a localized message listing the allowed names.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NextCaseCorrectionConverter implements de.dorrevia.mtext.tonic.serialize.Converter<NextCaseCorrection>
{

    @Override
    public String convert(NextCaseCorrection value) throws SerializationException
    {
        return value.toString().toLowerCase();
    }

    @Override
    public NextCaseCorrection deconvert(String convertedValue) throws SerializationException
    {
        NextCaseCorrection nextCaseCorrection = null;
        try
        {
            // Upper-casing lets "lower", "Lower" or "LOWER" all map to LOWER, which matches the
            // lower-case form that convert writes.
            nextCaseCorrection = NextCaseCorrection.valueOf(convertedValue.toUpperCase());
        }
        catch(IllegalArgumentException e)
        {
            de.dorrevia.mtext.tonic.i18n.DOMMessagesService messages = de.dorrevia.mtext.tonic.i18n.DOMMessagesService.Instance.get();
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue,
                    messages.propertyNextCaseCorrectionStyle(),
                    de.dorrevia.mtext.tonic.i18n.I18NUtil.enumNames(NextCaseCorrection.values()))
            );
        }
        return nextCaseCorrection;
    }
}
