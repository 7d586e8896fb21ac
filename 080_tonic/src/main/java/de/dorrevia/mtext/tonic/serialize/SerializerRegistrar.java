package de.dorrevia.mtext.tonic.serialize;

/**
 * Registers serializers at a {@link SerializerRegistry}.
 */
public interface SerializerRegistrar
{
    /**
     * Implementations add their serializers to the given registry.
     */
    void register(final SerializerRegistry registry);
}
