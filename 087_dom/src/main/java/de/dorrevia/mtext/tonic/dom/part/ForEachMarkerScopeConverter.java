/*
 * Maps ForEachMarkerScope values to and from lower-case strings, so LOGICALDOCUMENT is written as
 * "logicaldocument" and read back the same way.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

/**
 * Converts ForEachMarkerScope enum values into their lower case string representation.
 */
public class ForEachMarkerScopeConverter implements Converter<ForEachMarkerScope>
{
    @Override
    public String convert(ForEachMarkerScope value) throws SerializationException
    {
        // Locale.ROOT keeps the case mapping independent of the default locale.
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public ForEachMarkerScope deconvert(String convertedValue) throws SerializationException
    {
        ForEachMarkerScope scope = null;
        if (convertedValue != null)
        {
            // A null string yields null. Text matching no constant makes valueOf throw
            // IllegalArgumentException.
            scope = ForEachMarkerScope.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        }
        return scope;
    }
}
