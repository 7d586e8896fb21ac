/*
 * Rebuilds a DocumentFolderAccessRights from its element. The lowercase value attribute is
 * converted to a Long, stored under the prop Value, and read back when the object is created. It
 * mirrors DocumentFolderAccessRightsSerializer, which writes that attribute.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentFolderAccessRights;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.LongConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Class for the deserialization of {@link de.dorrevia.mtext.tonic.resource.DocumentFolderAccessRights} objects.
 *
 * @web.GwtCompatible
 */
public class DocumentFolderAccessRightsDeserializer extends AbstractPropDeserializer<DocumentFolderAccessRights>
{
    public DocumentFolderAccessRightsDeserializer()
    {
        super("DocumentFolderAccessRights");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // The attribute name must match the one the serializer writes. The prop key Value is used
        // only inside this class.
        setProp("Value", new LongConverter().deconvert(input.getAttributeValue("value")));
    }

    /**
     * Runs after the attributes are read, since it reads the Value prop. The Long is unboxed into
     * the constructor's long parameter.
     */
    @Override
    protected DocumentFolderAccessRights createDeserializedObject()
    {
        // DocumentFolderAccessRights(long value)
        return new DocumentFolderAccessRights((Long)getProp("Value"));
    }

    // --------------------------------------------------------------------------------

    public static class Factory implements DeserializerFactory<DocumentFolderAccessRights>
    {
        public DocumentFolderAccessRightsDeserializer createDeserializer()
        {
            return new DocumentFolderAccessRightsDeserializer();
        }
    }
}
