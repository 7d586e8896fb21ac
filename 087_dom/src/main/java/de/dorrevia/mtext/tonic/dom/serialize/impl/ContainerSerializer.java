/*
 * Writes a Container as a "Container" element. The inherited elements come first, then the Style,
 * then each child through serializeChildrenIterable. The layout matches CellSerializer, minus the
 * span elements and header ids.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ContainerSerializer extends NonLeafContentElementSerializer<Container> {

    public static class Factory implements SerializerFactory<Container> {
        @Override
        public ContainerSerializer createSerializer() {
            return new ContainerSerializer();
        }
    }

    public ContainerSerializer() {
        super("Container");
    }

    @Override
    protected void serializeElements(Container value,
                                     Output output,
                                     SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        serializeElement("Style", value.getStyle(), output, context);
        // Each child's element name comes from its own serializer. To be read back, that name must
        // be one of those ContainerDeserializer registers.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
