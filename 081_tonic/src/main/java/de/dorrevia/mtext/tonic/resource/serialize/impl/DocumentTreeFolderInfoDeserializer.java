/*
 * Rebuilds a DocumentTreeFolderInfo, the folder entry listed under a DocumentTreeNode. The name
 * and description attributes become props. Each DynamicQuery element inside the DynamicQueries
 * wrapper is deserialized as its own object and appended to the DynamicQueries prop.
 * createDeserializedObject then builds the folder info from the three props.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentTreeFolderInfo;
import de.dorrevia.mtext.tonic.resource.DynamicQuery;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Class for the deserialization of {@link de.dorrevia.mtext.tonic.resource.DocumentTreeFolderInfo} objects.
 *
 * @web.GwtCompatible
 */
public class DocumentTreeFolderInfoDeserializer extends AbstractPropDeserializer<DocumentTreeFolderInfo>
{
    public DocumentTreeFolderInfoDeserializer()
    {
        super("DocumentTreeFolderInfo");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        setProp("Name", input.getAttributeValue("name"));
        // Both attributes are read as raw strings with no converter, matching the serializer,
        // which writes both without one.
        setProp("Description", input.getAttributeValue("description"));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Each DynamicQuery child is deserialized as DynamicQuery.class, and the finished object
        // reaches processDeserializedChild. With a wrapper holding two queries, addProp is called
        // twice.
        registerChildElementProcessor(new WrapperChildElementProcessor("DynamicQueries")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<DynamicQuery>("DynamicQuery", DynamicQuery.class)
                {
                    public void processDeserializedChild(DynamicQuery child) throws SerializationException
                    {
                        // property = "DynamicQueries"
                        addProp("DynamicQueries", child);
                    }
                });
            }
        });
    }

    /**
     * DynamicQueries is passed as a raw Iterable holding what addProp collected.
     */
    @Override
    protected DocumentTreeFolderInfo createDeserializedObject()
    {
        // DocumentTreeFolderInfo(String name, String description, Iterable<DynamicQuery> dynamicQueries)
        return new DocumentTreeFolderInfo(
                (String)getProp("Name"),
                (String)getProp("Description"),
                (Iterable)getProp("DynamicQueries")
                );
    }

    // --------------------------------------------------------------------------------

    public static class Factory implements DeserializerFactory<DocumentTreeFolderInfo>
    {
        public DocumentTreeFolderInfoDeserializer createDeserializer()
        {
            return new DocumentTreeFolderInfoDeserializer();
        }
    }
}
