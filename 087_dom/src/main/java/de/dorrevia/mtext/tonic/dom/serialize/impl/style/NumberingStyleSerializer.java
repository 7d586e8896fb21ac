/*
 * Writes a NumberingStyle to serialized output under the element name NumberingStyle in the dom
 * namespace. serializeElements extends the base style output: after the inherited elements it
 * writes the variants inside a Variants wrapper, and then the styles of the child elements.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Implements the serialization of {@link NumberingStyle} objects.
 */
public class NumberingStyleSerializer extends AbstractStyleSerializer<NumberingStyle> {

    /**
     * Factory class for creating the serializer for the content model object type.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<NumberingStyle> {
        @Override
        public NumberingStyleSerializer createSerializer() {
            return new NumberingStyleSerializer();
        }
    }

    public NumberingStyleSerializer() {
        super("NumberingStyle");
    }

    @Override
    protected void serializeElements(NumberingStyle value, Output output, SerializerContext context)
            throws SerializationException {
        // The base elements are written first, which places them before the variants in the
        // output.
        super.serializeElements(value, output, context);
        serializeIterable("Variants", value.getVariants(), output, context);
        // Child element styles come last and, unlike the variants, are written without a wrapper
        // name.
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
