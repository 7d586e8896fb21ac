/*
 * Maps CommentType constants to and from lower-case attribute text. A null value or an empty
 * string maps to null, and any other unknown name raises SerializationException.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.CommentType;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class CommentTypeConverter implements Converter<CommentType> {

    @Override
    public String convert(CommentType value) throws SerializationException {
        if (value == null) {
            return null;
        }
        // Locale.ROOT keeps the lower-casing independent of the JVM's default locale.
        return value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public CommentType deconvert(String convertedValue) throws SerializationException {
        if (convertedValue == null || convertedValue.isEmpty()) {
            return null;
        }
        try {
            // Upper-casing with Locale.ROOT mirrors convert, so any name written by convert
            // resolves to the same constant and input of any case is accepted.
            return CommentType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new SerializationException("Invalid comment type '" + convertedValue + "'");
        }
    }
}
