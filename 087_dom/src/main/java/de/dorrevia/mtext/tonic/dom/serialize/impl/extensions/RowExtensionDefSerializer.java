/*
 * Writes RowExtensionDef elements under the class name given to the constructor. The nested
 * Factory creates a fresh serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class RowExtensionDefSerializer extends ExtensionDefSerializer<RowExtensionDef>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<RowExtensionDef>
    {
        @Override
        public RowExtensionDefSerializer createSerializer()
        {
            return new RowExtensionDefSerializer();
        }
    }


    public RowExtensionDefSerializer()
    {
        super("RowExtensionDef");
    }


    @Override
    protected String getNamespace()
    {
        // Returns the namespace URI already returned by ExtensionDefSerializer.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
