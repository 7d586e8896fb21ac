/*
 * Maps LogLevel values to and from attribute text. convert lower-cases the value's toString.
 * deconvert upper-cases the text and looks it up with valueOf, so either case is accepted when
 * reading.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.LogLevel;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class LogLevelConverter implements Converter<LogLevel> {

    public String convert(LogLevel value) throws SerializationException {
        // Locale.ROOT keeps case mapping independent of the default locale; the round trip holds
        // only while toString returns the constant's name.
        return value.toString().toLowerCase(Locale.ROOT);
    }

    public LogLevel deconvert(String convertedValue) throws SerializationException {
        try {
            return LogLevel.valueOf(convertedValue.toUpperCase(Locale.ROOT));

        } catch (IllegalArgumentException e) {
            // An unknown name becomes a SerializationException that quotes the bad text; a null
            // argument is not caught and fails at toUpperCase.
            throw new SerializationException("Invalid log level value '" + convertedValue + "'");
        }
    }
}
