/*
 * Writes a SpanItemVerticalMove operation. After the inherited parts, it emits originalIndex and
 * moveUp as converted attributes and the original parent as an OriginalParent element.
 * SpanItemVerticalMoveDeserializer reads back these same names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemVerticalMove;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SpanItemVerticalMoveSerializer extends AbstractOperationDataSerializer<SpanItemVerticalMove> {

    /**
     * Creates a fresh serializer each time it is asked.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<SpanItemVerticalMove> {

        public SpanItemVerticalMoveSerializer createSerializer() {
            return new SpanItemVerticalMoveSerializer();
        }

    }

    public SpanItemVerticalMoveSerializer() {
        super("SpanItemVerticalMove");
    }

    @Override
    protected void serializeAttributes(SpanItemVerticalMove object, Output output, SerializerContext context) throws SerializationException {
        // The inherited attributes go out first, followed by the index and the direction flag,
        // each turned into text by its converter.
        super.serializeAttributes(object, output, context);
        serializeAttribute("originalIndex", new IntegerConverter(), object.getOriginalIndex(), output);
        serializeAttribute("moveUp", new BooleanConverter(), object.isMoveUp(), output);
    }

    @Override
    protected void serializeElements(SpanItemVerticalMove object, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(object, output, context);
        // This is the only nested element of this operation, and its name matches the child
        // processor registered by the deserializer.
        serializeElement("OriginalParent", object.getOriginalParent(), output, context);
    }

    @Override
    protected String getNamespace() {
        // This is the same namespace the other operation serializers here return.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
