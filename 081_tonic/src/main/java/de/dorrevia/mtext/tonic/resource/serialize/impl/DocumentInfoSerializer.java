/*
 * Writes a DocumentInfo as an element with a name attribute, followed by a Folders element listing
 * its folder names and a LastModified element with the timestamp. DocumentInfoDeserializer reads
 * these same tags back.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Class for the serialization of {@link de.dorrevia.mtext.tonic.resource.DocumentInfo} objects.
 * 
 * @web.GwtCompatible
 */
public class DocumentInfoSerializer extends AbstractSerializer<DocumentInfo>
{
    public DocumentInfoSerializer()
    {
        super("DocumentInfo");
    }
    
    @Override
    protected void serializeAttributes(DocumentInfo value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        // The name is written as plain text with no converter, and it is read back as text.
        serializeAttribute("name", value.getName(), output);
    }
    
    /**
     * Elements are written in the order Folders, then LastModified, and each tag matches a
     * processor the deserializer registers. Unlike name, the LastModified Long is written with
     * serializeElement as an element of its own rather than as an attribute.
     */
    @Override
    protected void serializeElements(DocumentInfo value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeElements(value, output, context);

        // getter = getFolders():Iterable<String>
        // tag = "Folders"
        serializeIterable("Folders", value.getFolders(), output, context);

        // getter = getLastModified():Long
        // tag = "LastModified"
        serializeElement("LastModified", value.getLastModified(), output, context);
    }
    
    // --------------------------------------------------------------------------------
    
    public static class Factory implements SerializerFactory<DocumentInfo>
    {
        public DocumentInfoSerializer createSerializer()
        {
            return new DocumentInfoSerializer();
        }
    }
}
