/*
 * Converts PartSelectorDefault settings to their lower-case constant names and back, e.g.
 * MANDATORY becomes "mandatory", and "Mandatory" or "mandatory" reads back as MANDATORY.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Converter for {@link PartSelectorDefault} settings.
 *
 */
public class PartSelectorDefaultConverter implements Converter<PartSelectorDefault> {

    @Override
    public String convert(PartSelectorDefault value) throws SerializationException {
        return value.toString().toLowerCase();
    }

    @Override
    public PartSelectorDefault deconvert(String convertedValue) throws SerializationException {
        PartSelectorDefault deconvertedValue = null;

        if(convertedValue != null) {
            // Null text yields null; any other text naming no constant makes valueOf throw
            // IllegalArgumentException.
            deconvertedValue = PartSelectorDefault.valueOf(convertedValue.toUpperCase());
        }

        return deconvertedValue;
    }
}
