/*
 * Writes a PDFRadioGroupStyleVariant as a "PDFRadioGroupStyleVariant" element entirely through the
 * inherited variant serialization, supplying only the element name and the namespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class PDFRadioGroupStyleVariantSerializer extends AbstractStyleVariantSerializer<PDFRadioGroupStyleVariant> {
    public static class Factory implements AbstractSerializer.SerializerFactory<PDFRadioGroupStyleVariant> {

        @Override
        public PDFRadioGroupStyleVariantSerializer createSerializer() {
            return new PDFRadioGroupStyleVariantSerializer();
        }
    }

    public PDFRadioGroupStyleVariantSerializer() {
        super("PDFRadioGroupStyleVariant");
    }

    /**
     * Same namespace URN as PDFRadioGroupStyleSerializer, so a style and its variants are written
     * into one namespace.
     */
    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
