/*
 * Writes a ResourceCollection as a ResourceCollection element whose Items wrapper holds one child
 * for each entry from getItems, using the names that ResourceCollectionDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.ResourceCollection;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ResourceCollectionSerializer extends AbstractSerializer<ResourceCollection>
{
    public static class Factory implements SerializerFactory<ResourceCollection>
    {
        @Override
        public ResourceCollectionSerializer createSerializer()
        {
            return new ResourceCollectionSerializer();
        }
    }
    
    public ResourceCollectionSerializer()
    {
        super("ResourceCollection");
    }
    
    @Override
    protected void serializeElements(ResourceCollection value, Output output, SerializerContext context) throws SerializationException
    {
        // The base elements are written first, so the Items wrapper follows them in the output.
        super.serializeElements(value, output, context);
        
        // The Items name must match the wrapper that ResourceCollectionDeserializer registers, or
        // the items are not read back.
        serializeIterable("Items", value.getItems(), output, context);
    }
}
