/*
 * Writes ParExtensionDef elements under the class name given to the constructor. The nested
 * Factory creates a fresh serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ParExtensionDefSerializer extends ExtensionDefSerializer<ParExtensionDef>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ParExtensionDef>
    {
        @Override
        public ParExtensionDefSerializer createSerializer()
        {
            return new ParExtensionDefSerializer();
        }
    }


    public ParExtensionDefSerializer()
    {
        super("ParExtensionDef");
    }


    @Override
    protected String getNamespace()
    {
        // Returns the namespace URI that ExtensionDefSerializer already gives.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
