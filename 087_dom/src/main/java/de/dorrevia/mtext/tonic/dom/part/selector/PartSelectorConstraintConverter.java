/*
 * Converts PartSelectorConstraint values to lower-case text and back by upper-casing the text and
 * looking up the constant by name; null text yields null.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Converter for {@link PartSelectorConstraint} values.
 *
 */
public class PartSelectorConstraintConverter implements Converter<PartSelectorConstraint> {

    @Override
    public String convert(PartSelectorConstraint value) throws SerializationException {
        return value.toString().toLowerCase();
    }

    @Override
    public PartSelectorConstraint deconvert(String convertedValue) throws SerializationException {
        PartSelectorConstraint deconvertedValue = null;

        if(convertedValue != null) {
            // Text matching no constant name makes valueOf throw IllegalArgumentException, not
            // SerializationException.
            deconvertedValue = PartSelectorConstraint.valueOf(convertedValue.toUpperCase());
        }

        return deconvertedValue;
    }
}
