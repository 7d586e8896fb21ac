/*
 * Writes an InlineLabelContainerStyle as the counterpart of InlineLabelContainerStyleDeserializer:
 * the base serializer writes the common style elements, then the variants go inside a Variants
 * wrapper and the child element styles follow as separate elements, all under the namespace URN
 * returned by getNamespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlineLabelContainerStyleSerializer extends AbstractStyleSerializer<InlineLabelContainerStyle>
{
    /**
     * Returns a new serializer on every createSerializer call.
     */
    public static class Factory implements SerializerFactory<InlineLabelContainerStyle>
    {
        public InlineLabelContainerStyleSerializer createSerializer()
        {
            return new InlineLabelContainerStyleSerializer();
        }
    }

    public InlineLabelContainerStyleSerializer()
    {
        super("InlineLabelContainerStyle");
    }

    @Override
    protected void serializeElements(InlineLabelContainerStyle value, Output output,
            SerializerContext context) throws SerializationException
    {
        // The base elements are written before Variants and the child styles, so they come first
        // in the output.
        super.serializeElements(value, output, context);

        serializeIterable("Variants", value.getVariants(), output, context);
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
