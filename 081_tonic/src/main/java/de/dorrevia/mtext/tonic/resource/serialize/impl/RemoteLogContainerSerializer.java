/*
 * Writes a RemoteLogContainer as an element with five attributes and a nested ThrowableContainer
 * element, mirroring RemoteLogContainerDeserializer. Each override calls the base version first,
 * then adds its own items. Factory returns a new serializer per call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.RemoteLogContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RemoteLogContainerSerializer extends AbstractSerializer<RemoteLogContainer> {

    public static class Factory implements AbstractSerializer.SerializerFactory<RemoteLogContainer> {

        public RemoteLogContainerSerializer createSerializer() {
            return new RemoteLogContainerSerializer();
        }
    }

    public RemoteLogContainerSerializer() {
        super("RemoteLogContainer");
    }

    @Override
    protected void serializeAttributes(RemoteLogContainer value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("message", value.getMessage(), output);
        // Only the level needs a converter; LogLevelConverter writes it lower-cased, and the
        // deserializer upper-cases it again before valueOf.
        serializeAttribute("level", new LogLevelConverter(), value.getLevel(), output);
        serializeAttribute("loggerName", value.getLoggerName(), output);
        serializeAttribute("permutationStrongName", value.getPermutationStrongName(), output);
        serializeAttribute("moduleName", value.getModuleName(), output);
    }

    @Override
    protected void serializeElements(RemoteLogContainer value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // The throwable is an object, so it is written as a child element whose name matches the
        // deserializer's processor.
        serializeElement("ThrowableContainer", value.getThrowableContainer(), output, context);
    }
}
