package de.dorrevia.mtext.util;

/**
 * Encodes values to strings and decodes them back.
 */
public interface IPropertyStoreFactory
{
    /**
     * Implementations should make decode return a value equal to the one encoded.
     */
    String encode(Object value);

    Object decode(String encoded);
}
