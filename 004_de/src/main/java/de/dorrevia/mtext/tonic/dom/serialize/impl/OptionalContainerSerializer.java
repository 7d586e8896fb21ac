/*
 * Writes an OptionalContainer back out as an "OptionalContainer" element in the
 * urn:dorrevia:mtext:tonic:dom namespace, the counterpart of OptionalContainerDeserializer.
 * serializeAttributes adds groupId after the inherited attributes. serializeElements writes the
 * inherited elements, then the Style element, then each child.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class OptionalContainerSerializer extends NonLeafContentElementSerializer<OptionalContainer>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<OptionalContainer>
    {
        @Override
        public OptionalContainerSerializer createSerializer()
        {
            return new OptionalContainerSerializer();
        }
    }

    public OptionalContainerSerializer()
    {
        super("OptionalContainer");
    }

    protected void serializeAttributes(
            OptionalContainer value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("groupId", value.getGroupId(), output);
    }

    protected void serializeElements(OptionalContainer value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // Style is written before the children, under the same "Style" name that
        // OptionalContainerDeserializer registers for it.
        serializeElement("Style", value.getStyle(), output, context);

        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
