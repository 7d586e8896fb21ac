/*
 * Writes an InlineSignatureStyle as an element: first the common style elements from the base
 * serializer, then its variants inside a Variants wrapper, then the styles of its child elements,
 * all under the dom namespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for an object of type {@link InlineSignatureStyle}.
 */
public class InlineSignatureStyleSerializer extends AbstractStyleSerializer<InlineSignatureStyle> {

    /**
     * Factory for InlineSignatureStyleSerializer.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<InlineSignatureStyle> {
        /**
         * Each call creates a new serializer.
         */
        @Override
        public InlineSignatureStyleSerializer createSerializer() {
            return new InlineSignatureStyleSerializer();
        }
    }

    /**
     * Creates a new instance of InlineSignatureStyleSerializer.
     */
    public InlineSignatureStyleSerializer() {
        super("InlineSignatureStyle");
    }

    @Override
    protected void serializeElements(InlineSignatureStyle value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // The Variants wrapper name matches the one InlineSignatureStyleDeserializer registers, so
        // variants written here are read back through addVariant.
        serializeIterable("Variants", value.getVariants(), output, context);
        // Child element styles are written after the variants and without a wrapper name.
        this.serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    @Override
    protected String getNamespace() {
        // The namespace returned here qualifies every element this serializer writes.
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
