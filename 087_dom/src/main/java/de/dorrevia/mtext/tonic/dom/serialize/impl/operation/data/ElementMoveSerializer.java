/*
 * Writes an ElementMove: the shared attribute and elements, followed by a NewPosition element that
 * holds value.getNewPosition().
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.ElementMove;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ElementMoveSerializer extends AbstractOperationDataSerializer<ElementMove> {

    public static class Factory implements AbstractSerializer.SerializerFactory<ElementMove> {

        @Override
        public ElementMoveSerializer createSerializer() {
            return new ElementMoveSerializer();
        }

    }

    public ElementMoveSerializer() {
        super("ElementMove");
    }

    @Override
    protected void serializeElements(ElementMove value, Output out, SerializerContext context) throws SerializationException {
        super.serializeElements(value, out, context);
        // NewPosition comes after Position and Instance because super runs first. Its name must
        // match the processor that ElementMoveDeserializer and
        // ElementMoveToPositionOrAddDeserializer both register.
        serializeElement("NewPosition", value.getNewPosition(), out, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
