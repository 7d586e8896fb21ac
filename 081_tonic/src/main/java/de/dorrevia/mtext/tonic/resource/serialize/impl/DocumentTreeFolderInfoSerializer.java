/*
 * Writes a DocumentTreeFolderInfo as an element with name and description attributes and a
 * DynamicQueries element listing its queries. DocumentTreeFolderInfoDeserializer reads back the
 * same tags, so renaming a tag here means changing it there too.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentTreeFolderInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Class for the serialization of {@link de.dorrevia.mtext.tonic.resource.DocumentTreeFolderInfo} objects.
 *
 * @web.GwtCompatible
 */
public class DocumentTreeFolderInfoSerializer extends AbstractSerializer<DocumentTreeFolderInfo>
{
    public DocumentTreeFolderInfoSerializer()
    {
        super("DocumentTreeFolderInfo");
    }

    @Override
    protected void serializeAttributes(DocumentTreeFolderInfo value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);
        // The description is written as plain text like the name, and both are written before any
        // child element.
        serializeAttribute("description", value.getDescription(), output);
    }

    /**
     * Each DynamicQuery from getDynamicQueries is nested inside the DynamicQueries tag, which the
     * deserializer's wrapper processor matches. The superclass call comes first, so anything it
     * writes comes before this list.
     */
    @Override
    protected void serializeElements(DocumentTreeFolderInfo value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeElements(value, output, context);

        // getter = getDynamicQueries(): Iterable<DynamicQuery>
        // tag = "DynamicQueries"
        serializeIterable("DynamicQueries", value.getDynamicQueries(), output, context);
    }

    // --------------------------------------------------------------------------------

    public static class Factory implements SerializerFactory<DocumentTreeFolderInfo>
    {
        public DocumentTreeFolderInfoSerializer createSerializer()
        {
            return new DocumentTreeFolderInfoSerializer();
        }
    }
}
