/*
 * Rebuilds a Comment from a "Comment" element by collecting its parts as named properties. Type
 * and priority come from attributes through the two enum converters, and the text comes from a
 * Value child element. Once these are gathered, createDeserializedObject passes all three to the
 * Comment constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class CommentDeserializer extends AbstractPropDeserializer<Comment> {

    public static class Factory implements DeserializerFactory<Comment> {
        @Override
        public CommentDeserializer createDeserializer() {
            return new CommentDeserializer();
        }
    }

    public CommentDeserializer() {
        super("Comment");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // An absent or empty attribute becomes null through the converter, and an unrecognised
        // name throws SerializationException.
        setProp("Type", new CommentTypeConverter().deconvert(input.getAttributeValue("type")));
        setProp("Priority", new CommentPriorityConverter().deconvert(input.getAttributeValue("priority")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<String>("Value", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                setProp("Value", child);
            }
        });
    }

    @Override
    protected Comment createDeserializedObject() {
        // These keys must match the strings passed to setProp above, or the constructor receives a
        // different value.
        return new Comment(getProp("Value"), getProp("Type"), getProp("Priority"));
    }
}
