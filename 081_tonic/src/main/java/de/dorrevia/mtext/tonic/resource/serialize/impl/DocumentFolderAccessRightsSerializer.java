/*
 * Writes a DocumentFolderAccessRights as an element named DocumentFolderAccessRights. Its single
 * value attribute holds the result of getValue, turned to text by a LongConverter.
 * DocumentFolderAccessRightsDeserializer reads it back under the same names.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentFolderAccessRights;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.LongConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Class for the serialization of {@link de.dorrevia.mtext.tonic.resource.DocumentFolderAccessRights} objects.
 *
 * @web.GwtCompatible
 */
public class DocumentFolderAccessRightsSerializer extends AbstractSerializer<DocumentFolderAccessRights>
{
    public DocumentFolderAccessRightsSerializer()
    {
        super("DocumentFolderAccessRights");
    }

    @Override
    protected void serializeAttributes(DocumentFolderAccessRights value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        // Renaming this attribute, or the element name passed to the constructor, means changing
        // the deserializer too, since it reads exactly value inside DocumentFolderAccessRights.
        serializeAttribute("value", new LongConverter(), value.getValue(), output);
    }

    // --------------------------------------------------------------------------------

    public static class Factory implements SerializerFactory<DocumentFolderAccessRights>
    {
        public DocumentFolderAccessRightsSerializer createSerializer()
        {
            return new DocumentFolderAccessRightsSerializer();
        }
    }
}
