/*
 * Maps CommentPriority constants to and from lower-case attribute text. A null value or an empty
 * string maps to null, and unknown text raises SerializationException.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.CommentPriority;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class CommentPriorityConverter implements Converter<CommentPriority> {

    @Override
    public String convert(CommentPriority value) throws SerializationException {
        if (value == null) {
            return null;
        }
        return value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public CommentPriority deconvert(String convertedValue) throws SerializationException {
        if (convertedValue == null || convertedValue.isEmpty()) {
            return null;
        }
        try {
            // The input is upper-cased before valueOf, so matching ignores case and text written
            // by convert resolves back to the same constant.
            return CommentPriority.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new SerializationException("Invalid comment priority '" + convertedValue + "'");
        }
    }
}
