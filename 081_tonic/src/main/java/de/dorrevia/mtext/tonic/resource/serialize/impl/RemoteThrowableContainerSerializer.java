/*
 * Writes a RemoteThrowableContainer as an element with message and originalClass attributes, a
 * StackTrace wrapper holding its frames and a nested Cause element, the layout
 * RemoteThrowableContainerDeserializer reads. Factory gives a new serializer per call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.RemoteThrowableContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RemoteThrowableContainerSerializer extends AbstractSerializer<RemoteThrowableContainer> {

    public static class Factory implements AbstractSerializer.SerializerFactory<RemoteThrowableContainer> {

        public RemoteThrowableContainerSerializer createSerializer() {
            return new RemoteThrowableContainerSerializer();
        }
    }

    public RemoteThrowableContainerSerializer() {
        super("RemoteThrowableContainer");
    }

    @Override
    protected void serializeAttributes(RemoteThrowableContainer value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("message", value.getMessage(), output);
        serializeAttribute("originalClass", value.getOriginalClass(), output);
    }

    @Override
    protected void serializeElements(RemoteThrowableContainer value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Frames go under the StackTrace wrapper, which the deserializer unpacks element by
        // element into its list.
        serializeIterable("StackTrace", value.getStackTrace(), output, context);
        // The cause is written as another RemoteThrowableContainer, so a chain of causes becomes
        // nested Cause elements, one per level.
        serializeElement("Cause", value.getCause(), output, context);
    }
}
