/*
 * Writes a DocumentTreeNode as an element named DocumentTreeNode. The base class's attributes and
 * elements come first, then the node's own scalar values as attributes, then its subfolders,
 * resources and rights as nested elements. A Factory hands out a new serializer on each call.
 * Numbers go through LongConverter and IntegerConverter, while the path is written as a plain
 * string.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentTreeNode;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.LongConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentTreeNodeSerializer extends AbstractSerializer<DocumentTreeNode> {

    public static class Factory implements AbstractSerializer.SerializerFactory<DocumentTreeNode> {
        @Override
        public DocumentTreeNodeSerializer createSerializer() {
            return new DocumentTreeNodeSerializer();
        }
    }

    public DocumentTreeNodeSerializer() {
        super("DocumentTreeNode");
    }

    @Override
    protected void serializeAttributes(DocumentTreeNode value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // lastFolderUpdate is a long and totalLength an int, so each gets its matching converter;
        // path needs none.
        serializeAttribute("lastFolderUpdate", new LongConverter(), value.getLastFolderUpdate(), output);
        serializeAttribute("path", value.getPath(), output);
        serializeAttribute("totalLength", new IntegerConverter(), value.getTotalLength(), output);
    }

    @Override
    protected void serializeElements(DocumentTreeNode value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Subfolders and Resources are each written as a named group holding their items, while
        // Rights is a single element.
        serializeIterable("Subfolders", value.getSubfolders(), output, context);
        serializeIterable("Resources", value.getResources(), output, context);
        serializeElement("Rights", value.getRights(), output, context);
    }
}
