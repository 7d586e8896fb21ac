/*
 * Writes a Comment as a "Comment" element. Type and priority go out as lower-case attributes
 * through the two enum converters. The comment text goes out as a Value child element written as
 * CDATA. CommentDeserializer reads these same attribute and element names back into Comment's
 * constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

public class CommentSerializer extends AbstractSerializer<Comment> {

    public static class Factory implements SerializerFactory<Comment> {
        @Override
        public CommentSerializer createSerializer() {
            return new CommentSerializer();
        }
    }

    public CommentSerializer() {
        super("Comment");
    }

    @Override
    protected void serializeAttributes(Comment value, Output output, SerializerContext context) throws
            SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("type", new CommentTypeConverter(), value.getType(), output);
        // TODO prüfen: ist empty gleich null
        serializeAttribute("priority", new CommentPriorityConverter(), value.getPriority(), output);
    }

    @Override
    protected void serializeElements(Comment value,
                                     Output output,
                                     SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // CDATA keeps markup characters in the comment text from being parsed as XML structure
        // when the element is read.
        serializeElement("Value", value.getValue(), output, context, ContentType.CDATA);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
