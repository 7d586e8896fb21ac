/*
 * Writes a SpanItemMove operation as base-class content plus the item's destination and origin.
 * The target and original indexes, each with its parent-is-marker flag, are written as attributes.
 * Then the target and original parents are written as named elements. Attributes go out before
 * elements, and each block starts with the base class's own output.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemMove;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link SpanItemMove}.
 *
 */
public class SpanItemMoveSerializer extends AbstractOperationDataSerializer<SpanItemMove>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<SpanItemMove>
    {
        public SpanItemMoveSerializer createSerializer()
        {
            // Returns a new instance on every call, so callers never share a serializer.
            return new SpanItemMoveSerializer();
        }
    }

    /** Ctor */
    public SpanItemMoveSerializer()
    {
        super("SpanItemMove");
    }

    protected void serializeAttributes(SpanItemMove obj, Output out, SerializerContext context) throws SerializationException
    {
        // The base call runs first so inherited attributes precede the move-specific ones.
        super.serializeAttributes(obj, out, context);
        serializeAttribute("targetIndex", new IntegerConverter(), obj.getTargetIndex(), out);
        serializeAttribute("targetParentIsMarker", new BooleanConverter(), obj.isTargetParentIsMarker(), out);
        serializeAttribute("originalIndex", new IntegerConverter(), obj.getOriginalIndex(), out);
        // A reader of this output must use this attribute name exactly as written here.
        serializeAttribute("originaParentIsMarker", new BooleanConverter(), obj.isOriginaParentIsMarker(), out);
    }

    protected void serializeElements(SpanItemMove obj, Output out, SerializerContext context) throws SerializationException
    {
        super.serializeElements(obj, out, context);
        // The target parent is written before the original parent, in the same order as the index
        // attributes.
        serializeElement("TargetParent", obj.getTargetParent(), out, context);
        serializeElement("OriginalParent", obj.getOriginalParent(), out, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
