/*
 * Callback through which a service adds its deserializers to the registry.
 */
package de.dorrevia.mtext.tonic.serialize;

@SuppressWarnings("WeakerAccess")
public interface DeserializerRegistrar
{
    void register(DeserializerRegistry registry);
}
