package de.dorrevia.mtext.tonic.serialize;

/**
 * Serialization strategy that delegates to {@link Writer}.
 *
 * @param <T> The class of the type to serialize.
 */
public class DOMSerializationStrategy<T> implements XMLSerializer.SerializationStrategy<T> {
    @Override
    public void serialize(T type, Output output) throws SerializationException {
        // A fresh Writer is created for every call.
        new Writer().write(type, output);
    }
}
