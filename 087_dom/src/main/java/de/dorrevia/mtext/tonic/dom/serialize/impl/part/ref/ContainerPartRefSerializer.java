/*
 * Writes a ContainerPartRef as a "ContainerPartRef" element. The inherited part-reference content
 * comes first, then a "DataContent" element for the data-content script, then one child per
 * parameter. These are the children that ContainerPartRefDeserializer registers processors for.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ContainerPartRefSerializer extends
        PartRefSerializer<ContainerPartRef> {

    public static class Factory implements
            AbstractSerializer.SerializerFactory<ContainerPartRef> {
        @Override
        public ContainerPartRefSerializer createSerializer() {
            return new ContainerPartRefSerializer();
        }
    }

    public ContainerPartRefSerializer() {
        super("ContainerPartRef");
    }

    @Override
    protected void serializeElements(ContainerPartRef value, Output output,
            SerializerContext context) throws SerializationException {
        // Parent-class elements are written before DataContent and the Param children, so every
        // ContainerPartRef keeps the same element order.
        super.serializeElements(value, output, context);
        serializeElement("DataContent",
                value.getDataContentScript(), output, context);
        serializeChildrenIterable(value.getParams(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
