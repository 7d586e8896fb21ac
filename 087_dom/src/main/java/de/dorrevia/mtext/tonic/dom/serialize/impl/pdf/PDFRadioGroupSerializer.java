/*
 * Writes a PDFRadioGroup as a "PDFRadioGroup" element in the dom namespace. The name and the
 * localizable description are written as attributes after the inherited attributes. The style is
 * written as a "Style" child after the inherited elements. PDFRadioGroupDeserializer reads these
 * same names back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.pdf;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ContentElementSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * XML Serializer for PDFRadioGroup objects. Part of Tonic - mtext content editor.
 *
 * @see PDFRadioGroup
 */
public class PDFRadioGroupSerializer extends ContentElementSerializer<PDFRadioGroup>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<PDFRadioGroup>
    {
        @Override
        public PDFRadioGroupSerializer createSerializer ()
        {
            return new PDFRadioGroupSerializer();
        }
    }

    public PDFRadioGroupSerializer ()
    {
        super("PDFRadioGroup");
    }

    @Override
    protected void serializeAttributes (PDFRadioGroup value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);
        // The description goes through serializeMultiAttribute with LocalizableConverter as its
        // MultiConverter rather than being written as one string attribute. The deserializer
        // decodes it with the same converter class under the same "description" name.
        serializeMultiAttribute("description", (MultiConverter)new LocalizableConverter(), value.getDescription(), output);
    }

    @Override
    protected void serializeElements (PDFRadioGroup value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // The Style element comes after the base content-element elements, and the deserializer
        // registers a processor for exactly this tag.
        serializeElement("Style", value.getStyle(), output, context);
    }

    @Override
    protected String getNamespace ()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
