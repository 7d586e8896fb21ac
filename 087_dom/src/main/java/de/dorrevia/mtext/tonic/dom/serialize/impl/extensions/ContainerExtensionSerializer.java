/*
 * Writes ContainerExtension elements through ExtensionSerializer, which picks the child list to
 * write. The nested Factory returns a new instance on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtension;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ContainerExtensionSerializer extends ExtensionSerializer<ContainerExtension>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ContainerExtension>
    {
        @Override
        public ContainerExtensionSerializer createSerializer()
        {
            return new ContainerExtensionSerializer();
        }
    }


    public ContainerExtensionSerializer()
    {
        super("ContainerExtension");
    }


    @Override
    protected String getNamespace()
    {
        // Returns the namespace URI that ExtensionSerializer already gives.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
