/*
 * Writes a PDFFormFieldMapping as a "PDFFormFieldMapping" element in the tonic DOM namespace. Its
 * content is the inherited elements followed by each of its fields as a child element, and it adds
 * no attributes of its own.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.PDFFormFieldMapping;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PDFFormFieldMappingSerializer extends AbstractSerializer<PDFFormFieldMapping>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<PDFFormFieldMapping>
    {
        @Override
        public PDFFormFieldMappingSerializer createSerializer()
        {
            return new PDFFormFieldMappingSerializer();
        }
    }

    public PDFFormFieldMappingSerializer()
    {
        super("PDFFormFieldMapping");
    }

    protected void serializeElements(PDFFormFieldMapping value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // Fields are written directly as children, with no wrapper element, in the order getFields
        // iterates them.
        serializeChildrenIterable(value.getFields(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
