/*
 * Writes a SpanItemVerticalMove. The base class's attributes and elements come first, followed by
 * the original index and the move-up flag as attributes and the original parent as a single named
 * element. Unlike SpanItemMoveSerializer, it writes no target index or target parent, only the
 * starting point and a direction flag.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemVerticalMove;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link SpanItemVerticalMove}.
 *
 */
public class SpanItemVerticalMoveSerializer extends AbstractOperationDataSerializer<SpanItemVerticalMove>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<SpanItemVerticalMove>
    {
        public SpanItemVerticalMoveSerializer createSerializer()
        {
            // Returns a new serializer on every call.
            return new SpanItemVerticalMoveSerializer();
        }
    }

    /** Ctor */
    public SpanItemVerticalMoveSerializer()
    {
        super("SpanItemVerticalMove");
    }

    protected void serializeAttributes(SpanItemVerticalMove obj, Output out, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(obj, out, context);
        serializeAttribute("originalIndex", new IntegerConverter(), obj.getOriginalIndex(), out);
        // The direction is a single boolean, so no distance or target position is written.
        serializeAttribute("moveUp", new BooleanConverter(), obj.isMoveUp(), out);
    }

    protected void serializeElements(SpanItemVerticalMove obj, Output out, SerializerContext context) throws SerializationException
    {
        super.serializeElements(obj, out, context);
        // The original parent is the only element added after the base class's elements.
        serializeElement("OriginalParent", obj.getOriginalParent(), out, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
