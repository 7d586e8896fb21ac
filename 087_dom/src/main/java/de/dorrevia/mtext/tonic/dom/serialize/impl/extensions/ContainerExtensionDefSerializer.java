/*
 * Writes ContainerExtensionDef elements. The nested Factory hands out a new serializer on each
 * call, and the class name and namespace are fixed here.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ContainerExtensionDefSerializer extends ExtensionDefSerializer<ContainerExtensionDef>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ContainerExtensionDef>
    {
        @Override
        public ContainerExtensionDefSerializer createSerializer()
        {
            return new ContainerExtensionDefSerializer();
        }
    }


    public ContainerExtensionDefSerializer()
    {
        super("ContainerExtensionDef");
    }


    @Override
    protected String getNamespace()
    {
        // Returns the same namespace URI that ExtensionDefSerializer already returns.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
