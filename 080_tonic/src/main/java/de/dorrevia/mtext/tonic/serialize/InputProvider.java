/*
 * Creates Input objects over text data. The static helper uses the provider registered in the
 * ServiceRegistry.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

@SuppressWarnings("WeakerAccess")
public interface InputProvider
{
    Input createInput(final String data) throws SerializationException;

    static Input create(final String data) throws SerializationException
    {
        final InputProvider provider = ServiceRegistry.getInstance().getService(InputProvider.class);

        // Fails with a SerializationException instead of returning null when no provider service
        // is registered.
        if (provider == null)
        {
            throw new SerializationException(
                    "No input provider service registered. This is an assembly or build problem.");
        }

        return provider.createInput(data);
    }
}
