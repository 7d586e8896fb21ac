/*
 * Writes a Replies object as a "Replies" element whose children are its messages, placed after
 * anything the superclass writes. The Factory creates a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.Replies;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RepliesSerializer extends AbstractSerializer<Replies> {

    public static class Factory implements SerializerFactory<Replies> {

        @Override
        public RepliesSerializer createSerializer() {
            return new RepliesSerializer();
        }

    }

    public RepliesSerializer() {
        super("Replies");
    }

    @Override
    protected void serializeElements(Replies element, Output output, SerializerContext context)
        throws SerializationException {
        super.serializeElements(element, output, context);
        // Each message from getMessages is serialized as its own child element.
        // RepliesDeserializer reads these back with one addMessage per Message child.
        serializeChildrenIterable(element.getMessages(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
