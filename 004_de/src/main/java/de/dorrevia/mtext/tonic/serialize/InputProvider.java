package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

/**
 * Central extension point which allows for returning platform-dependent {@link Input} implementation objects.
 * <p>
 * Implementations of this interface have to be registered as a service provider for this interface using the Services API.
 */
public interface InputProvider {

    /**
     * Creates a new input object for the given data. This method is called by create().
     *
     * @param data data to read from
     * @return new input object
     * @throws SerializationException in case an error occurs
     */
    Input createInput(String data) throws SerializationException;

    /**
     * Convenience method for creating a new input object for the given data using the registered InputProvider service.
     *
     * @param data input data string
     * @return created input instance
     * @throws SerializationException in case of errors or in case no {@link InputProvider} has been registered
     */
    static Input create(String data) throws SerializationException {
        // The provider is looked up on every call. A missing provider raises an exception instead
        // of returning null, because no input can be built without one.
        InputProvider provider = ServiceRegistry.getInstance().getService(InputProvider.class);
        if(provider == null) {
            throw new SerializationException("No input provider service registered. This is an assembly or build problem.");
        }
        return provider.createInput(data);
    }
}
