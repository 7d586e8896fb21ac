/*
 * Writes a DocumentList as a "DocumentList" element in the UI namespace. Its columns go out as
 * Column entries inside a Columns wrapper, the same names DocumentListDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.DocumentList;

public class DocumentListSerializer extends AbstractSerializer<DocumentList>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<DocumentList>
    {
        @Override
        public DocumentListSerializer createSerializer()
        {
            return new DocumentListSerializer();
        }
    }

    public DocumentListSerializer()
    {
        super("DocumentList");
    }

    @Override
    protected void serializeElements(DocumentList value, Output output, SerializerContext context) throws SerializationException
    {
        // Superclass elements are written first, so the Columns wrapper always follows them.
        super.serializeElements(value, output, context);
        
        // When hasColumns is false no Columns wrapper is written at all, and the deserializer then
        // never sees that property.
        if (value.hasColumns())
            serializeList("Columns", "Column", null, value.getColumns(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
