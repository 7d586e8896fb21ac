/*
 * Rebuilds a DocumentInfo from a name attribute, a Folders wrapper of string elements and a
 * LastModified element. Folder names are kept in a list owned by this deserializer rather than in
 * props, while the name and the timestamp go into props. createDeserializedObject hands all three
 * to the constructor.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for the deserialization of {@link de.dorrevia.mtext.tonic.resource.DocumentInfo} objects.
 * 
 * @web.GwtCompatible
 */
public class DocumentInfoDeserializer extends AbstractPropDeserializer<DocumentInfo>
{
    /**
     * Filled by the Folders processor and passed as is to the DocumentInfo, so one deserializer
     * instance serves one object. The Factory makes a new instance on each call.
     */
    private final List<String> mFolders = new ArrayList<String>();

    public DocumentInfoDeserializer()
    {
        super("DocumentInfo");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        setProp("Name", input.getAttributeValue("name"));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        registerChildElementProcessor(new WrapperChildElementProcessor("Folders")
        {
            protected void initChildElementProcessors()
            {
                // The child element name is String.class.getName(), which is java.lang.String,
                // rather than a short tag like the other processors use.
                registerChildElementProcessor(new ChildElementProcessor<String>(String.class.getName(),
                        String.class)
                {
                    public void processDeserializedChild(String child)
                    {
                        mFolders.add(child);
                    }
                });
            }
        });
        // Unlike Folders, LastModified is a single element read straight into a Long, with no
        // wrapper and no list.
        registerChildElementProcessor(new ChildElementProcessor<Long>("LastModified", Long.class)
        {
            public void processDeserializedChild(Long child)
            {
                setProp("LastModified", child);
            }
        });
    }

    /**
     * Reads the Name and LastModified props together with the folder list and passes them to the
     * constructor.
     */
    @Override
    protected DocumentInfo createDeserializedObject()
    {
        // DocumentInfo(String name, Collection<String> folders, Long lastModified)
        return new DocumentInfo((String)getProp("Name"), mFolders, (Long)getProp("LastModified"));
    }

    // --------------------------------------------------------------------------------

    public static class Factory implements DeserializerFactory<DocumentInfo>
    {
        public DocumentInfoDeserializer createDeserializer()
        {
            return new DocumentInfoDeserializer();
        }
    }
}
