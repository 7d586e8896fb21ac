/*
 * Writes a ComplexOperationData: the inherited inverted attribute and Position and Instance
 * elements, followed by every child operation through serializeChildrenIterable.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.ComplexOperationData;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ComplexOperationDataSerializer extends AbstractOperationDataSerializer<ComplexOperationData> {

    /**
     * Returns a new serializer on each call.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<ComplexOperationData> {

        @Override
        public ComplexOperationDataSerializer createSerializer() {
            return new ComplexOperationDataSerializer();
        }

    }

    public ComplexOperationDataSerializer() {
        super("ComplexOperationData");
    }

    @Override
    protected void serializeElements(ComplexOperationData value, Output out, SerializerContext context) throws SerializationException {
        super.serializeElements(value, out, context);
        // The children come after Position and Instance because super runs first. Each child's
        // element name must be one that ComplexOperationDataDeserializer registers; otherwise no
        // processor there adds it back to Children.
        serializeChildrenIterable(value.getChildren(), out, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
