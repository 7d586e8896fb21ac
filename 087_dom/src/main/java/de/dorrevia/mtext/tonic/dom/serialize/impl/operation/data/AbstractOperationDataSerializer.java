/*
 * Writes the common part of any operation data: the inverted flag as an attribute, then Position
 * and Instance as child elements. Subclasses extend serializeAttributes and serializeElements
 * after calling super, so this shared content always comes before their own.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.AbstractOperationData;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractOperationDataSerializer<T extends AbstractOperationData> extends AbstractSerializer<T> {

    protected AbstractOperationDataSerializer(String serializedClassName) {
        super(serializedClassName);
    }

    /**
     * Every serializer in this package returns this same URN.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    @Override
    protected void serializeAttributes(T value, Output out, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, out, context);
        // The attribute name inverted and the BooleanConverter must stay in step with
        // AbstractOperationDataDeserializer, which reads the same attribute.
        serializeAttribute("inverted", (Converter) new BooleanConverter(), value.isInverted(), out);
    }

    @Override
    protected void serializeElements(T value, Output out, SerializerContext context) throws SerializationException {
        super.serializeElements(value, out, context);

        // The deserializer matches these children by element name, so Position and Instance must
        // keep these exact names.
        serializeElement("Position", value.getPosition(), out, context);
        serializeElement("Instance", value.getInstance(), out, context);
    }

}
