/*
 * Writes ParExtension elements. ExtensionSerializer decides which child list to write, and the
 * nested Factory returns a new instance on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.ParExtension;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ParExtensionSerializer extends ExtensionSerializer<ParExtension>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ParExtension>
    {
        @Override
        public ParExtensionSerializer createSerializer()
        {
            return new ParExtensionSerializer();
        }
    }


    public ParExtensionSerializer()
    {
        super("ParExtension");
    }


    @Override
    protected String getNamespace()
    {
        // Same namespace URI as ExtensionSerializer returns.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
