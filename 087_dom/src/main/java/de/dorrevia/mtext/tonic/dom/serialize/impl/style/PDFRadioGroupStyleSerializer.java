/*
 * Writes a PDFRadioGroupStyle as a "PDFRadioGroupStyle" element. The inherited style serialization
 * runs first, then the style's variants are written in a "Variants" group under the shared dom
 * namespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PDFRadioGroupStyleSerializer extends AbstractStyleSerializer<PDFRadioGroupStyle> {
    /**
     * Creates a new PDFRadioGroupStyleSerializer on each createSerializer call, so callers never
     * share an instance.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<PDFRadioGroupStyle> {

        @Override
        public PDFRadioGroupStyleSerializer createSerializer() {
            return new PDFRadioGroupStyleSerializer();
        }
    }

    public PDFRadioGroupStyleSerializer() {
        super("PDFRadioGroupStyle");
    }

    @Override
    protected void serializeElements(PDFRadioGroupStyle value, Output output, SerializerContext context) throws SerializationException {
        // Base-class elements are written before the variants, so in the output the Variants group
        // comes after the common style elements.
        super.serializeElements(value, output, context);
        serializeIterable("Variants", value.getVariants(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
