/*
 * Converts an ErrorMessage.Code to and from text using the enum constant's exact name, so a
 * constant written by convert is read back unchanged by deconvert.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ErrorMessageCodeConverter implements Converter<ErrorMessage.Code> {

    @Override
    public String convert(ErrorMessage.Code value) throws SerializationException {
        return value.name();
    }

    @Override
    public ErrorMessage.Code deconvert(String convertedValue) throws SerializationException {
        // Enum.valueOf is case-sensitive. It throws IllegalArgumentException for an unknown name
        // and NullPointerException for null, not SerializationException.
        return ErrorMessage.Code.valueOf(convertedValue);
    }
}
