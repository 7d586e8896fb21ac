/*
 * Converts ButtonStyle by exact constant name in both directions; null maps to null, and text
 * whose case differs, such as "text", makes valueOf throw IllegalArgumentException.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ButtonStyleConverter implements Converter<ButtonStyle> {
    @Override
    public String convert(ButtonStyle value) throws SerializationException {
        return value == null ? null : value.name();
    }

    @Override
    public ButtonStyle deconvert(String convertedValue) throws SerializationException {
        return convertedValue == null ? null : ButtonStyle.valueOf(convertedValue);
    }
}
