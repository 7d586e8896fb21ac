/*
 * Converts AutoCollapseSidebarOption to lowercase text and back case-insensitively. It uses
 * Locale.ROOT so the case mapping does not depend on the default locale.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class AutoCollapseSidebarOptionConverter implements Converter<AutoCollapseSidebarOption> {
    @Override
    public String convert(AutoCollapseSidebarOption value) throws SerializationException {
        return value == null ? null : value.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public AutoCollapseSidebarOption deconvert(String convertedValue) throws SerializationException {
        // Null or empty text gives null; unknown text such as "top" is reported as a
        // SerializationException instead of an IllegalArgumentException.
        try {
            return convertedValue == null || convertedValue.isEmpty() ? null :
                    AutoCollapseSidebarOption.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new SerializationException("Auto collapse sidebar option type value '" + convertedValue +
                    "'");
        }
    }
}
