/*
 * Writes DocumentExtension elements. The child list is chosen in ExtensionSerializer, and the
 * nested Factory returns a new instance on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtension;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class DocumentExtensionSerializer extends ExtensionSerializer<DocumentExtension>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<DocumentExtension>
    {
        @Override
        public DocumentExtensionSerializer createSerializer()
        {
            return new DocumentExtensionSerializer();
        }
    }


    public DocumentExtensionSerializer()
    {
        super("DocumentExtension");
    }


    @Override
    protected String getNamespace()
    {
        // Returns the namespace URI already returned by ExtensionSerializer.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
