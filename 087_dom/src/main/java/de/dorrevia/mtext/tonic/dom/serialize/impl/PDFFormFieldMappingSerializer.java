/*
 * Writes a PDFFormFieldMapping as a PDFFormFieldMapping element in the dom namespace. After any
 * child elements the base class writes, it writes one child element for each entry of getFields().
 * PDFFormFieldMappingDeserializer reads those children back under the name PDFFormField.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.PDFFormFieldMapping;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link PDFFormFieldMapping}
 */
public class PDFFormFieldMappingSerializer extends AbstractSerializer<PDFFormFieldMapping> {

    public static class Factory implements AbstractSerializer.SerializerFactory<PDFFormFieldMapping> {
        public PDFFormFieldMappingSerializer createSerializer() {
            return new PDFFormFieldMappingSerializer();
        }
    }

    public PDFFormFieldMappingSerializer() {
        super("PDFFormFieldMapping");
    }

    @Override
    protected void serializeElements(PDFFormFieldMapping elem, Output out, SerializerContext serContext) throws SerializationException {
        super.serializeElements(elem, out, serContext);
        // Unlike serializeIterable, no wrapper name is given here. The fields therefore sit
        // directly under the mapping element, which is where the deserializer's PDFFormField
        // processor looks for them.
        serializeChildrenIterable(elem.getFields(), out, serContext);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
