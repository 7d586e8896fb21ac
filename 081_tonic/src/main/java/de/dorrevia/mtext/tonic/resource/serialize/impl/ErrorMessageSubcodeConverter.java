/*
 * Converts an ErrorMessage.Subcode to and from text using the enum constant's exact name;
 * deconvert reverses convert only for names that match a constant exactly, including case.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ErrorMessageSubcodeConverter implements Converter<ErrorMessage.Subcode> {

    @Override
    public String convert(ErrorMessage.Subcode value) throws SerializationException {
        return value.name();
    }

    @Override
    public ErrorMessage.Subcode deconvert(String convertedValue) throws SerializationException {
        return ErrorMessage.Subcode.valueOf(convertedValue);
    }
}
