/*
 * Writes an EndnoteContainer as an "EndnoteContainer" element in the urn:dorrevia:mtext:tonic:dom
 * namespace, mirroring ContainerSerializer apart from the element name and value type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class EndnoteContainerSerializer extends NonLeafContentElementSerializer<EndnoteContainer>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<EndnoteContainer>
    {
        @Override
        public EndnoteContainerSerializer createSerializer()
        {
            return new EndnoteContainerSerializer();
        }
    }

    public EndnoteContainerSerializer()
    {
        super("EndnoteContainer");
    }

    @Override
    protected void serializeElements(EndnoteContainer value, Output output, SerializerContext context) throws SerializationException
    {
        // Inherited elements come first, then Style, then children in getChildren order; "Style"
        // must stay equal to the processor name in EndnoteContainerDeserializer for the style to
        // be read back.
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
