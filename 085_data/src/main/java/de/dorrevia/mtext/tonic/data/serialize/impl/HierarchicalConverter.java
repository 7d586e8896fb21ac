/*
 * Maps the Hierarchical enum to a lower-case string and back, using Locale.ROOT in both directions
 * so the default locale's case rules cannot change the text.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Locale;

/**
 * Hierarchical converter used for converter of {@link AbstractDataNodeDef.Hierarchical} instances.
 */
public class HierarchicalConverter implements Converter<AbstractDataNodeDef.Hierarchical> {

    @Override
    public String convert(AbstractDataNodeDef.Hierarchical value) throws SerializationException {
        // A constant whose toString is ABC is written as abc, and null is passed through as null.
        return value != null ? value.toString().toLowerCase(Locale.ROOT) : null;
    }

    @Override
    public AbstractDataNodeDef.Hierarchical deconvert(String convertedValue) throws SerializationException {
        // Reading upper-cases the text, so abc and Abc both resolve to ABC. An unknown name makes
        // valueOf throw, which is reported as a SerializationException naming the input.
        try {
            return Utils.isEmpty(convertedValue)
                    ? null
                    : AbstractDataNodeDef.Hierarchical.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new SerializationException("Invalid hierarchical type: " + convertedValue);
        }
    }

}
