/*
 * Writes a DocumentList in the shared UI namespace, emitting its columns as Column elements inside
 * a Columns wrapper after any inherited elements. This is the layout DocumentListDeserializer
 * reads back through its wrapper processor.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.DocumentList;

/**
 * Serializes DocumentList instances.
 */
public class DocumentListSerializer extends AbstractSerializer<DocumentList> {

    public static class Factory implements AbstractSerializer.SerializerFactory<DocumentList> {

        public DocumentListSerializer createSerializer() {
            return new DocumentListSerializer();
        }
    }

    public DocumentListSerializer() {
        super("DocumentList");
    }

    @Override
    protected void serializeElements(DocumentList documentList, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(documentList, output, context);

        // The wrapper is left out entirely when the list has no columns.
        if (documentList.hasColumns()) {
            // The wrapper and item names must match "Columns" and "Column" as registered in
            // DocumentListDeserializer.
            serializeList("Columns", "Column", null, documentList.getColumns(), output, context);
        }
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
