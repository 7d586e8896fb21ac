/*
 * Rebuilds a ResourceCollection from its serialized element. Each DocumentInfo found inside an
 * Items wrapper is collected under the Items property. When reading ends, createDeserializedObject
 * passes that property to the ResourceCollection constructor. The nested Factory gives each caller
 * a new deserializer.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentInfo;
import de.dorrevia.mtext.tonic.resource.ResourceCollection;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ResourceCollectionDeserializer extends AbstractPropDeserializer<ResourceCollection>
{
    public static class Factory implements DeserializerFactory<ResourceCollection>
    {
        @Override
        public ResourceCollectionDeserializer createDeserializer()
        {
            return new ResourceCollectionDeserializer();
        }
    }
    
    public ResourceCollectionDeserializer()
    {
        super("ResourceCollection");
    }
    
    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        
        // Registered after the base processors. The DocumentInfo processor sits inside the Items
        // wrapper, which matches the Items element that ResourceCollectionSerializer writes with
        // serializeIterable.
        registerChildElementProcessor(new WrapperChildElementProcessor("Items")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<DocumentInfo>("DocumentInfo", DocumentInfo.class)
                {
                    @Override
                    public void processDeserializedChild(DocumentInfo child) throws SerializationException
                    {
                        // Runs once per DocumentInfo child, all on the same Items key; for
                        // example, three children under Items give three addProp calls.
                        addProp("Items", child);
                    }
                });
            }
        });
    }

    @Override
    protected ResourceCollection createDeserializedObject()
    {
        // Reads back the Items key that the addProp calls above filled. If there were no
        // DocumentInfo children, nothing was added under that key.
        return new ResourceCollection(getProp("Items"));
    }
}
