/*
 * Maps DocumentListColumnType values to and from lowercase text using the root locale, so the case
 * mapping does not depend on the default locale. Reading back uppercases the text and matches it
 * with Enum.valueOf. That only works when each constant's toString equals its name.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.DocumentListColumnType;

import java.util.Locale;

/**
 * Converts document list column values.
 */
public class DocumentListColumnTypeConverter implements Converter<DocumentListColumnType> {

    @Override
    public String convert(DocumentListColumnType value) throws SerializationException {
        return value == null ? null : value.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public DocumentListColumnType deconvert(String convertedValue) throws SerializationException {
        try {
            // Null or empty text gives null. Text that matches no constant becomes a
            // SerializationException that names the bad value.
            return convertedValue != null && !convertedValue.isEmpty() ?
                    DocumentListColumnType.valueOf(convertedValue.toUpperCase(Locale.ROOT)) : null;
        }
        catch (IllegalArgumentException ex) {
            throw new SerializationException("Invalid document list column value '" +
                    convertedValue + "'");
        }
    }
}
