/*
 * Turns a Language into its toString(true, true) text and parses such text back with
 * Language.fromString.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Converter implementation used to convert a {@link Language} to a simple string.
 *
 */
public class LanguageConverter implements Converter<Language> {

    public String convert(Language value) throws SerializationException {
        // Null is written as an empty string, and deconvert maps an empty or null string back to
        // null, so a missing language round-trips as null.
        if (value == null) {
            return "";
        }
        return value.toString(true, true);
    }

    public Language deconvert(String convertedValue) throws SerializationException {
        if (convertedValue == null || convertedValue.length() == 0) {
            return null;
        }
        return Language.fromString(convertedValue);
    }

}
