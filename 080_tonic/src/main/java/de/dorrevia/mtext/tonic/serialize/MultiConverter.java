package de.dorrevia.mtext.tonic.serialize;

/**
 * Converts a value that spans a group of attributes and elements rather than a single attribute or element text.
 */
public interface MultiConverter<T>
{
    /**
     * propertyName names the group that is written, and deconvert reads the group with the given
     * name from the input.
     */
    void convert(final String propertyName, final T value, final Output output) throws SerializationException;

    T deconvert(final String name, final Input input) throws SerializationException;
}
