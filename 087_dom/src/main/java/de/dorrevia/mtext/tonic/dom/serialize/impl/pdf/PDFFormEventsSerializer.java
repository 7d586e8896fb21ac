/*
 * Writes a PDFFormEvents object as a "PDFFormEvents" element in the dom namespace and is the
 * counterpart of PDFFormEventsDeserializer. The inherited content-element output is written first,
 * followed by the style as a child element. The nested Factory returns a new serializer on each
 * call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.pdf;

import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ContentElementSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * XML serializer for PDFFormEvents elements. Part of Tonic - mtext content editor.
 *
 * @see PDFFormEvents
 */
public class PDFFormEventsSerializer extends ContentElementSerializer<PDFFormEvents>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<PDFFormEvents>
    {
        @Override
        public PDFFormEventsSerializer createSerializer ()
        {
            return new PDFFormEventsSerializer();
        }
    }

    public PDFFormEventsSerializer ()
    {
        super("PDFFormEvents");
    }

    @Override
    protected void serializeElements (PDFFormEvents value, Output output, SerializerContext context) throws SerializationException
    {
        // Calling the base first keeps the inherited elements ahead of the Style element in the
        // output.
        super.serializeElements(value, output, context);

        // The tag "Style" is what the deserializer reads.
        serializeElement("Style", value.getStyle(), output, context);
    }

    @Override
    protected String getNamespace ()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
