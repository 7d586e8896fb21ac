/*
 * Maps spacing resolution modes to lowercase names and back.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class SpacingResolutionConverter implements Converter<SpacingResolution>
{

    @Override public String convert(SpacingResolution value) throws SerializationException
    {
        // Expects a non-null value.
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Override public SpacingResolution deconvert(String convertedValue) throws SerializationException
    {
        if (convertedValue == null)
            return null;

        // Matches case-insensitively; an unknown name throws IllegalArgumentException directly,
        // without a SerializationException around it.
        return SpacingResolution.valueOf(convertedValue.toUpperCase(Locale.ROOT));
    }

}
