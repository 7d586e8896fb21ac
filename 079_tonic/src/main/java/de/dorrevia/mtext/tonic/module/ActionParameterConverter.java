/*
 * Serializes action parameters as type-prefixed strings and parses them back. convert writes the
 * enum simple name, Integer or Boolean before a colon. deconvert splits at the first colon and
 * rebuilds the value for the types it knows.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.InsertMode;

public class ActionParameterConverter implements Converter<Object> {

    @Override
    public String convert(Object value) throws SerializationException {
        if (value instanceof Enum) {
            return value.getClass().getSimpleName() + ":" + ((Enum) value).name();
        } else if (value instanceof Integer) {
            return "Integer:" + value;
        } else if (value instanceof Boolean) {
            return "Boolean:" + value;
        }
        // Strings and any other type convert to null, even though deconvert accepts a String
        // prefix.
        return null;
    }

    @Override
    public Object deconvert(String convertedValue) throws SerializationException {
        // Null and empty input both mean no parameter.
        if (convertedValue == null || convertedValue.length() == 0) {
            return null;
        }
        // indexOf takes the first colon, so "String:a:b" yields "a:b".
        int idx = convertedValue.indexOf(':');
        if (idx > -1) {
            String type = convertedValue.substring(0, idx);
            String value = convertedValue.substring(idx + 1);
            try {
                switch (type) {
                    case "FontStyle":
                        return FontStyle.valueOf(value);
                    case "Align":
                        return Align.valueOf(value);
                    case "InsertMode":
                        return InsertMode.valueOf(value);
                    case "String":
                        return value;
                    case "Integer":
                        return Integer.valueOf(value);
                    // Boolean.valueOf never throws: "Boolean:yes" gives false.
                    case "Boolean":
                        return Boolean.valueOf(value);
                }
            } catch (IllegalArgumentException e) {
                // Integer.valueOf throws NumberFormatException, a subclass of
                // IllegalArgumentException, so "Integer:x" also ends here.
                throw new SerializationException("Invalid action parameter value: " + convertedValue);
            }
        }
        // Input with no colon, or with an unlisted prefix such as "Color:RED", is returned whole
        // as a String.
        return convertedValue;
    }
}
