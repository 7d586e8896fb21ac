/*
 * Turns a stored dialog-code string back into a DialogCode. Unlike ActionCodeConverter, it has no
 * fallback constant, so every failure throws.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DialogCodeConverter extends AbstractCodeConverter {

    @Override
    public DialogCode deconvert(String convertedValue) throws SerializationException {
        String type = getValueType(convertedValue);
        // A missing type and an unknown name are both reported as a SerializationException.
        if (type == null) {
            throw new SerializationException("Unknown dialog code type: " + convertedValue);
        }
        switch (type) {
            case "DialogCode":
                try {
                    // The name starts one character after the type, so a type of DialogCode (10
                    // characters) means the name is read from index 11.
                    return DialogCode.valueOf(convertedValue.substring(type.length() + 1));
                } catch (IllegalArgumentException e) {
                    // An unknown name becomes a SerializationException rather than an
                    // IllegalArgumentException, so callers handle one exception type.
                    throw new SerializationException("Unknown dialog code: " + convertedValue);
                }
            default:
                throw new SerializationException("Unknown dialog code type: " + convertedValue);
        }
    }

}
