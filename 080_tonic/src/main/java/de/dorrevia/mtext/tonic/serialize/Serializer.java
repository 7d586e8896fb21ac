package de.dorrevia.mtext.tonic.serialize;

/**
 * Writes a value to an output.
 */
public interface Serializer<T>
{
    /**
     * The context carries the property name and content type for the current element.
     */
    void serialize(final T value, final Output output, final SerializerContext context) throws SerializationException;
}
