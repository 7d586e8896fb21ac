/*
 * Writes a Container as a "Container" element in the urn:dorrevia:mtext:tonic:dom namespace, the
 * counterpart of ContainerDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ContainerSerializer extends NonLeafContentElementSerializer<Container>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<Container>
    {
        @Override
        public ContainerSerializer createSerializer()
        {
            return new ContainerSerializer();
        }
    }

    public ContainerSerializer()
    {
        super("Container");
    }

    @Override
    protected void serializeElements(Container value, Output output, SerializerContext context) throws SerializationException
    {
        // Output order is the inherited elements, then Style, then each child in getChildren
        // iteration order; the "Style" name must equal the processor name ContainerDeserializer
        // registers, or the style cannot be read back.
        super.serializeElements(value, output, context);

        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
