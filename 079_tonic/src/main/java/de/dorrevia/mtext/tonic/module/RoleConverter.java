/*
 * Maps AbstractAction.Role values to their enum constant names and back. Null passes through
 * unchanged in both directions, and a name with no matching constant becomes a
 * SerializationException.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * This class is a converter for converting action role enumerations into a string represenation and vice versa
 *
 */
public class RoleConverter implements Converter<AbstractAction.Role> {

    @Override
    public String convert(AbstractAction.Role value) throws SerializationException {
        if (value != null) {
            return value.name();
        }
        return null;
    }

    @Override
    public AbstractAction.Role deconvert(String convertedValue) throws SerializationException {
        // The lookup is exact and case sensitive, since valueOf only matches the constant name as
        // declared, so a name that differs only in case reaches the catch below.
        if (convertedValue != null) {
            try {
                return AbstractAction.Role.valueOf(convertedValue);
            } catch (IllegalArgumentException e) {
                throw new SerializationException("Invalid action role value '" + convertedValue + "'");
            }
        }
        return null;
    }
}
