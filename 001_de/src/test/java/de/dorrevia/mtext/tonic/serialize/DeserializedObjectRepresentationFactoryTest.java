/*
 * Checks that the InputContext a caller pushed on the shared ContextRegistry is still the current
 * one after a deserializing factory fails to get its input. MissingInput throws from every
 * getRepresentation call, so createRepresentation cannot read anything.
 */
package de.dorrevia.mtext.tonic.serialize;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import org.junit.jupiter.api.Test;

/**
 * Reading a resource into an object.
 */
class DeserializedObjectRepresentationFactoryTest {

    /** A resource whose input cannot be loaded, read while a caller's input context is set. */
    @Test
    void keepsTheCallersInputContextWhenTheInputFails() {
        InputContext outer = new InputContext(null, null);
        // The registry is a single shared instance, so this push is undone in the finally block to
        // keep other tests from seeing this context.
        ContextRegistry.getInstance().push(InputContext.class, outer);
        try {
            DeserializedObjectRepresentationFactory<String> factory =
                    new DeserializedObjectRepresentationFactory<>(String.class, new Resource.RepresentationKey<>("string"));

            assertThrows(ResourceLoaderException.class, () -> factory.createRepresentation(null, new MissingInput()));

            // Same instance, not just an equal one: the factory's failure must leave the caller's
            // context on top.
            assertSame(outer, ContextRegistry.getInstance().get(InputContext.class));
        } finally {
            ContextRegistry.getInstance().remove(InputContext.class, outer);
        }
    }

    /**
     * Each representation request fails, which drives the factory into its error path.
     */
    private static class MissingInput implements RepresentationFactory.ResourceRepresentations {
        @Override
        public <X> X getRepresentation(Resource.RepresentationKey<X> key) throws ResourceLoaderException {
            throw new ResourceLoaderException("not loaded");
        }
    }
}
