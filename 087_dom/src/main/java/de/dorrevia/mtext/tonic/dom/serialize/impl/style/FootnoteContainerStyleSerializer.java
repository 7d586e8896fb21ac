/*
 * Writes a FootnoteContainerStyle as an element. The base style serializer writes the shared style
 * elements first, then the variants go inside a Variants wrapper, then the child element styles
 * follow, all under the namespace returned by getNamespace. FootnoteContainerStyleDeserializer
 * expects the same element name and Variants wrapper.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for the
 * {@link de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle class.}
 * 
 */
public class FootnoteContainerStyleSerializer extends AbstractStyleSerializer<FootnoteContainerStyle> {

    /**
     * Each createSerializer call returns a new serializer instance.
     */
    public static class Factory implements SerializerFactory<FootnoteContainerStyle> {

        @Override
        public FootnoteContainerStyleSerializer createSerializer() {
            return new FootnoteContainerStyleSerializer();
        }

    }

    /**
     * Creates an instance with the element name
     * <code>&lt;FootnoteContainerStyle></code>.
     */
    public FootnoteContainerStyleSerializer() {
        super("FootnoteContainerStyle");
    }

    @Override
    protected void serializeElements(FootnoteContainerStyle value, Output output, SerializerContext context)
            throws SerializationException {
        // The output order is fixed: base style elements first, then the Variants wrapper, then
        // the nested child styles, which are written without a named wrapper.
        super.serializeElements(value, output, context);
        serializeIterable("Variants", value.getVariants(), output, context);
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
