/*
 * Rebuilds a DocumentTreeNode, one folder level of a document tree, from three attributes and
 * three kinds of child element. The attributes give the path, the total length and the
 * lastFolderUpdate value. The Subfolders wrapper yields DocumentTreeFolderInfo entries and the
 * Resources wrapper yields DocumentTreeResourceInfo entries, each appended to its own list prop. A
 * Rights element yields one DocumentFolderAccessRights. Each nested object is deserialized as a
 * whole before its processor stores it, and createDeserializedObject then passes all six props to
 * the constructor.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentFolderAccessRights;
import de.dorrevia.mtext.tonic.resource.DocumentTreeFolderInfo;
import de.dorrevia.mtext.tonic.resource.DocumentTreeNode;
import de.dorrevia.mtext.tonic.resource.DocumentTreeResourceInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.LongConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Class for the deserialization of {@link de.dorrevia.mtext.tonic.resource.DocumentTreeNode} objects.
 *
 * @web.GwtCompatible
 */
public class DocumentTreeNodeDeserializer extends AbstractPropDeserializer<DocumentTreeNode>
{
    public DocumentTreeNodeDeserializer()
    {
        super("DocumentTreeNode");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // lastFolderUpdate is converted to a Long and totalLength to an Integer. These types must
        // match the Long and Integer casts in createDeserializedObject, or the casts there fail.
        setProp("LastFolderUpdate", new LongConverter().deconvert(input.getAttributeValue("lastFolderUpdate")));
        setProp("Path", input.getAttributeValue("path"));
        setProp("TotalLength", new IntegerConverter().deconvert(input.getAttributeValue("totalLength")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Here Subfolders holds DocumentTreeFolderInfo children rather than nested
        // DocumentTreeNode elements. DocumentFolderTreeNodeDeserializer, by contrast, uses the
        // same tag for whole nodes.
        registerChildElementProcessor(new WrapperChildElementProcessor("Subfolders")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<DocumentTreeFolderInfo>("DocumentTreeFolderInfo",
                        DocumentTreeFolderInfo.class)
                {
                    public void processDeserializedChild(DocumentTreeFolderInfo child) throws SerializationException
                    {
                        // property = "Subfolders"
                        addProp("Subfolders", child);
                    }
                });
            }
        });
        registerChildElementProcessor(new WrapperChildElementProcessor("Resources")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<DocumentTreeResourceInfo>("DocumentTreeResourceInfo",
                        DocumentTreeResourceInfo.class)
                {
                    public void processDeserializedChild(DocumentTreeResourceInfo child) throws SerializationException
                    {
                        // property = "Resources"
                        addProp("Resources", child);
                    }
                });
            }
        });
        // Rights is a single child, so setProp stores the object itself instead of adding it to a
        // list; the constructor expects a DocumentFolderAccessRights, not an Iterable.
        registerChildElementProcessor(new ChildElementProcessor<DocumentFolderAccessRights>("Rights", DocumentFolderAccessRights.class)
        {
            public void processDeserializedChild(DocumentFolderAccessRights child) throws SerializationException
            {
                // property = "Rights"
                setProp("Rights", child);
            }
        });
    }

    /**
     * The totalLength attribute feeds the constructor's totalResources parameter, and the Integer
     * and Long props are unboxed into int and long. The argument order differs from the order in
     * which the attributes are read; for example, Path is read second but passed first.
     */
    @Override
    protected DocumentTreeNode createDeserializedObject()
    {
        // DocumentTreeNode(String path, Iterable<DocumentTreeFolderInfo> folders, Iterable<DocumentTreeResourceInfo> resources, int totalResources, long lastFolderUpdate, DocumentFolderAccessRights rights)
        return new DocumentTreeNode(
                (String)getProp("Path"),
                (Iterable)getProp("Subfolders"),
                (Iterable)getProp("Resources"),
                (Integer)getProp("TotalLength"),
                (Long)getProp("LastFolderUpdate"),
                (DocumentFolderAccessRights)getProp("Rights")
                );
    }

    // --------------------------------------------------------------------------------

    public static class Factory implements DeserializerFactory<DocumentTreeNode>
    {
        public DocumentTreeNodeDeserializer createDeserializer()
        {
            return new DocumentTreeNodeDeserializer();
        }
    }
}
