/*
 * Writes a DocumentFolderTreeNode as an element with path and hasSubfolders attributes and a
 * Subfolders element that lists its child nodes. It is the mirror of
 * DocumentFolderTreeNodeDeserializer. Attributes are written before elements, and each step calls
 * the superclass first.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentFolderTreeNode;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Class for the serialization of {@link de.dorrevia.mtext.tonic.resource.DocumentFolderTreeNode} objects.
 *
 * @web.GwtCompatible
 */
public class DocumentFolderTreeNodeSerializer extends AbstractSerializer<DocumentFolderTreeNode>
{
    public DocumentFolderTreeNodeSerializer()
    {
        super("DocumentFolderTreeNode");
    }

    @Override
    protected void serializeAttributes(DocumentFolderTreeNode value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("path", value.getPath(), output);
        // The boolean from isHasSubfolders goes through a BooleanConverter so that the
        // deserializer's BooleanConverter can turn the text back.
        serializeAttribute("hasSubfolders", new BooleanConverter(), value.isHasSubfolders(), output);
    }

    /**
     * Each child in getSubfolders is a DocumentFolderTreeNode, so writing it nests another element
     * of this same kind. The tag Subfolders must match the wrapper the deserializer registers.
     */
    @Override
    protected void serializeElements(DocumentFolderTreeNode value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeElements(value, output, context);

        // getter = getSubfolders(): Iterable<DocumentFolderTreeNode>
        // tag = "Subfolders"
        serializeIterable("Subfolders", value.getSubfolders(), output, context);
    }

    // --------------------------------------------------------------------------------

    public static class Factory implements SerializerFactory<DocumentFolderTreeNode>
    {
        public DocumentFolderTreeNodeSerializer createSerializer()
        {
            return new DocumentFolderTreeNodeSerializer();
        }
    }
}
