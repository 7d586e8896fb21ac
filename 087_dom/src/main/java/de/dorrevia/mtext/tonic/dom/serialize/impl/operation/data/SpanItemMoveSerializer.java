/*
 * Writes a SpanItemMove operation as the mirror of SpanItemMoveDeserializer. The inherited
 * attributes and elements are written first. Then the target and original indexes and the two
 * marker flags go out as converted attributes, and the two parent tree positions go out as nested
 * elements. The deserializer reads back the same names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemMove;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SpanItemMoveSerializer extends AbstractOperationDataSerializer<SpanItemMove> {

    /**
     * Hands out a new serializer on each call.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<SpanItemMove> {

        public SpanItemMoveSerializer createSerializer() {
            return new SpanItemMoveSerializer();
        }

    }

    public SpanItemMoveSerializer() {
        super("SpanItemMove");
    }

    @Override
    protected void serializeAttributes(SpanItemMove object, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(object, output, context);
        // Each value passes through a converter to become attribute text. The attribute names,
        // including the spelling originaParentIsMarker, are exactly the ones the deserializer asks
        // the input for.
        serializeAttribute("targetIndex", new IntegerConverter(), object.getTargetIndex(), output);
        serializeAttribute("targetParentIsMarker", new BooleanConverter(), object.isTargetParentIsMarker(), output);
        serializeAttribute("originalIndex", new IntegerConverter(), object.getOriginalIndex(), output);
        serializeAttribute("originaParentIsMarker", new BooleanConverter(), object.isOriginaParentIsMarker(), output);
    }

    @Override
    protected void serializeElements(SpanItemMove object, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(object, output, context);
        // Both parents are written as nested elements named TargetParent and OriginalParent. The
        // deserializer's child processors look for those exact names.
        serializeElement("TargetParent", object.getTargetParent(), output, context);
        serializeElement("OriginalParent", object.getOriginalParent(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
