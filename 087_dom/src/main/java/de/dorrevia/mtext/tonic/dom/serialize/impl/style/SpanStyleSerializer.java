/*
 * Writes a SpanStyle as a "SpanStyle" element in a fixed namespace. The base style serializer
 * writes the shared elements first, then this class writes the variants inside a "Variants"
 * wrapper and then the styles of child elements. The element name and the Variants wrapper match
 * those that SpanStyleDeserializer registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Mapping between a SpanStyle and its corresponding XML representation.<br/>
 */
public class SpanStyleSerializer extends AbstractStyleSerializer<SpanStyle>
{
    /**
     * Factory.
     */
    static public class Factory implements AbstractSerializer.SerializerFactory<SpanStyle>
    {
        @Override
        public SpanStyleSerializer createSerializer()
        {
            return new SpanStyleSerializer();
        }
    }

    /**
     * Constructor.
     */
    public SpanStyleSerializer()
    {
        super("SpanStyle");
    }

    /**
     * @see de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractStyleSerializer#getNamespace()
     */
    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    /**
     * @see de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractStyleSerializer#serializeElements(Object, Output, SerializerContext)
     */
    @Override
    protected void serializeElements(SpanStyle value, Output output, SerializerContext context) throws SerializationException
    {
        // Calling super first puts the base style elements before the span-specific ones.
        super.serializeElements(value, output, context);

        // The wrapper name has to equal the deserializer's "Variants" wrapper, or the variants
        // would not be matched when read back.
        serializeIterable("Variants", value.getVariants(), output, context);
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

}
