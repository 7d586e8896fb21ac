/*
 * Turns DuplexMode values into lower-case text and back, so DUPLEX_LONG_EDGE becomes
 * duplex_long_edge and that text parses to DUPLEX_LONG_EDGE again.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.DuplexMode;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class DuplexModeConverter implements Converter<DuplexMode> {

    @Override
    public String convert(final DuplexMode value) throws SerializationException {
        // Locale.ROOT keeps the case mapping the same under any default locale.
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public DuplexMode deconvert(final String convertedValue) throws SerializationException {
        // Null text maps back to null rather than to a constant.
        if (convertedValue == null) {
            return null;
        }
        // Upper-casing lets any letter case parse: "Simplex" gives SIMPLEX, while an unknown name
        // makes valueOf throw IllegalArgumentException.
        return DuplexMode.valueOf(convertedValue.toUpperCase(Locale.ROOT));
    }

}
