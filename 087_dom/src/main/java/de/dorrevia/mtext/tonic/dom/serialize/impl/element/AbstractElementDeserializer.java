/*
 * Shared reading logic for DOM elements. Subclasses pass their element name to the constructor and
 * inherit the reading of the id attribute and of the list of comments. Comments arrive inside a
 * "Comments" wrapper element; a wrapper processor descends into it and passes each "Comment" child
 * to the builder. This mirrors AbstractElementSerializer, which writes the same id attribute and
 * Comments wrapper.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.element;

import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Base deserializer for abstract elements.
 */
public abstract class AbstractElementDeserializer<T extends AbstractElement<?, ?, ?>, B extends AbstractElement.Builder<T, B, ?>>
    extends AbstractBuilderDeserializer<T, B>
{
    protected AbstractElementDeserializer(final String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context)
        throws SerializationException
    {
        // Base attributes are read first, and the id is then set on the same builder.
        super.deserializeAttributes(input, context);

        mBuilder.setId(input.getAttributeValue("id"));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // the comments are wrapped in a "Comments" element
        this.registerChildElementProcessor(new WrapperChildElementProcessor("Comments")
        {
            protected void initChildElementProcessors()
            {
                // The mBuilder used here is the outer deserializer's builder. Each Comment child
                // calls addComment, so comments build up on that builder one by one.
                this.registerChildElementProcessor(new ChildElementProcessor<Comment>("Comment", Comment.class)
                {
                    @Override
                    public void processDeserializedChild(Comment child) throws SerializationException
                    {
                        mBuilder.addComment(child);
                    }
                });
            }
        });
    }
}
