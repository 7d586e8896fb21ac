/*
 * Rebuilds a DocumentFolderTreeNode, a folder that can hold folders of its own type. The
 * attributes path and hasSubfolders go into props first. Each DocumentFolderTreeNode element
 * inside the Subfolders wrapper is deserialized as a whole node before it is appended to the
 * Subfolders prop, so the tree is rebuilt from the innermost nodes outward.
 * createDeserializedObject then reads all three props.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentFolderTreeNode;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Class for the deserialization of {@link de.dorrevia.mtext.tonic.resource.DocumentFolderTreeNode} objects.
 *
 * @web.GwtCompatible
 */
public class DocumentFolderTreeNodeDeserializer extends AbstractPropDeserializer<DocumentFolderTreeNode>
{
    public DocumentFolderTreeNodeDeserializer()
    {
        super("DocumentFolderTreeNode");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        setProp("Path", input.getAttributeValue("path"));
        // The text is turned into a Boolean here; the serializer writes the same attribute through
        // a BooleanConverter.
        setProp("HasSubfolders", new BooleanConverter().deconvert(input.getAttributeValue("hasSubfolders")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // The wrapper matches only the Subfolders element, and its inner processor handles the
        // children named DocumentFolderTreeNode. A node element placed directly under this one,
        // outside the wrapper, is not handled by this processor.
        registerChildElementProcessor(new WrapperChildElementProcessor("Subfolders")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<DocumentFolderTreeNode>("DocumentFolderTreeNode",
                        DocumentFolderTreeNode.class)
                {
                    public void processDeserializedChild(DocumentFolderTreeNode child) throws SerializationException
                    {
                        // property = "Subfolders"
                        addProp("Subfolders", child);
                    }
                });
            }
        });
    }

    /**
     * HasSubfolders is unboxed into the boolean parameter. Subfolders is passed as a raw Iterable
     * holding whatever addProp collected.
     */
    @Override
    protected DocumentFolderTreeNode createDeserializedObject()
    {
        // DocumentFolderTreeNode(String path, boolean hasSubfolders, Iterable<DocumentFolderTreeNode> subfolders)
        return new DocumentFolderTreeNode(
                (String)getProp("Path"),
                (Boolean)getProp("HasSubfolders"),
                (Iterable)getProp("Subfolders")
                );
    }

    // --------------------------------------------------------------------------------

    public static class Factory implements DeserializerFactory<DocumentFolderTreeNode>
    {
        public DocumentFolderTreeNodeDeserializer createDeserializer()
        {
            return new DocumentFolderTreeNodeDeserializer();
        }
    }
}
