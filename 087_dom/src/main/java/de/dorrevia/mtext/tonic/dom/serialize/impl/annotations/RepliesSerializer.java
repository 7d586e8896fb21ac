/*
 * Writes a Replies container as a "Replies" element whose content is its messages. It writes no
 * attributes of its own, and RepliesDeserializer reads the children back as Message elements.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.Replies;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RepliesSerializer extends AbstractSerializer<Replies>
{
    public static class Factory implements SerializerFactory<Replies>
    {
        @Override
        public RepliesSerializer createSerializer()
        {
            return new RepliesSerializer();
        }
    } // Factory

    public RepliesSerializer()
    {
        super("Replies");
    }

    @Override
    protected void serializeElements(Replies obj, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(obj, output, context);

        // Messages are written as direct children with no wrapper element, which matches
        // RepliesDeserializer registering Message directly rather than through a wrapper.
        this.serializeChildrenIterable(obj.getMessages(), output, context);
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
