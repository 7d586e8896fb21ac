/*
 * Maps IfNotExist to lowercase text and back using the root locale, e.g. USE_ALTERNATIVE and
 * "use_alternative". Missing text deconverts to ERROR, while unknown text makes valueOf throw
 * IllegalArgumentException.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class IfNotExistConverter implements Converter<IfNotExist> {

    @Override
    public String convert(IfNotExist value) throws SerializationException {
        String val = value.toString().toLowerCase(Locale.ROOT);
        return val;
    }

    @Override
    public IfNotExist deconvert(String convertedValue) throws SerializationException {
        IfNotExist outputPaging = IfNotExist.ERROR;
        if (convertedValue != null) {
            outputPaging = IfNotExist.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        }
        return outputPaging;
    }
}
