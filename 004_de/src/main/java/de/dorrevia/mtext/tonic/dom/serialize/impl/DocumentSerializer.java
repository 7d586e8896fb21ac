/*
 * Writes a Document as a "Document" element in the urn:dorrevia:mtext:tonic:dom namespace, the
 * counterpart of DocumentDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentSerializer extends NonLeafContentElementSerializer<Document>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<Document>
    {
        @Override
        public DocumentSerializer createSerializer()
        {
            return new DocumentSerializer();
        }
    }

    public DocumentSerializer()
    {
        super("Document");
    }

    @Override
    protected void serializeElements(Document value, Output output, SerializerContext context) throws SerializationException
    {
        // Order is the inherited elements, inline OutputSettings, OutputSettingsRef, Style, then
        // children in iteration order; each name here matches a processor name in
        // DocumentDeserializer, so renaming one side alone stops that item from being read back.
        super.serializeElements(value, output, context);

        serializeElement("OutputSettings", value.getOutputSettingsInline(), output, context);
        serializeElement("OutputSettingsRef", value.getOutputSettingsRef(), output, context);
        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
