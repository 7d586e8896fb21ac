package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DialogCodeConverter extends AbstractCodeConverter {

    @Override
    public DialogCode deconvert(String convertedValue) throws SerializationException {
        String type = getValueType(convertedValue);
        // There is no null check and no fallback here. A null type makes the switch throw
        // NullPointerException, and an unknown name lets IllegalArgumentException from valueOf
        // propagate.
        switch (type) {
            case "DialogCode":
                return DialogCode.valueOf(convertedValue.substring(type.length() + 1));
            default:
                throw new SerializationException("Unknown dialog code type: " + convertedValue);
        }
    }

}
