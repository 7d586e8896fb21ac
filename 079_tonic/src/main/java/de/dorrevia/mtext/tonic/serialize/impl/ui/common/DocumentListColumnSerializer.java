/*
 * Writes a DocumentListColumn as an element in the shared UI namespace whose text is the column
 * type, lowercased by DocumentListColumnTypeConverter. It is the write side of
 * DocumentListColumnDeserializer, which reads that text back with the same converter.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.DocumentListColumn;

/**
 * Serializes DocumentListColumn instances.
 */
public class DocumentListColumnSerializer extends AbstractSerializer<DocumentListColumn> {

    public static class Factory implements AbstractSerializer.SerializerFactory<DocumentListColumn> {

        public DocumentListColumnSerializer createSerializer() {
            return new DocumentListColumnSerializer();
        }
    }

    public DocumentListColumnSerializer() {
        // The element name must match the one DocumentListColumnDeserializer passes, or the pair
        // will not round-trip.
        super("DocumentListColumn");
    }

    @Override
    protected void serializeElementText(DocumentListColumn documentListColumn, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(documentListColumn, output, context);
        // The type text goes through the context with the same converter the deserializer uses, so
        // both sides agree on the lowercase form.
        serializeText(context.getSerializedText(documentListColumn,
                new DocumentListColumnTypeConverter(), documentListColumn.getType()), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
