/*
 * Writes DocumentExtensionDef elements under the class name given to the constructor. The nested
 * Factory creates a fresh serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class DocumentExtensionDefSerializer extends ExtensionDefSerializer<DocumentExtensionDef>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<DocumentExtensionDef>
    {
        @Override
        public DocumentExtensionDefSerializer createSerializer()
        {
            return new DocumentExtensionDefSerializer();
        }
    }


    public DocumentExtensionDefSerializer()
    {
        super("DocumentExtensionDef");
    }


    @Override
    protected String getNamespace()
    {
        // Returns the same namespace URI as the ExtensionDefSerializer base.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
