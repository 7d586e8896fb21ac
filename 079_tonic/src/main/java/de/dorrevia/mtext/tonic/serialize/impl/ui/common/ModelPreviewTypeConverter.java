/*
 * Maps ModelPreviewType values to and from lowercase text with the root locale, giving the same
 * text under any default locale. Reading back uppercases the text and calls Enum.valueOf, so it
 * relies on toString matching each constant's name.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ModelPreviewType;

import java.util.Locale;

/**
 * Converts model preview type values.
 */
public class ModelPreviewTypeConverter implements Converter<ModelPreviewType> {

    @Override
    public String convert(ModelPreviewType value) throws SerializationException {
        return value == null ? null : value.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public ModelPreviewType deconvert(String convertedValue) throws SerializationException {
        try {
            // Null or empty text gives null. A name that matches no constant turns the
            // IllegalArgumentException into a SerializationException that carries the value.
            return convertedValue != null && !convertedValue.isEmpty() ?
                    ModelPreviewType.valueOf(convertedValue.toUpperCase(Locale.ROOT)) : null;
        }
        catch (IllegalArgumentException ex) {
            throw new SerializationException("Invalid model insertion preview type value '" +
                    convertedValue + "'");
        }
    }
}
