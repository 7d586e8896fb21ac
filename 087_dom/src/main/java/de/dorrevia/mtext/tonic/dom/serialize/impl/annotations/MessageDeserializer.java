/*
 * Rebuilds a Message by filling a Message.Builder from its serialized form. Attributes supply the
 * author, the completion author and two dates, while the child elements Text and Replies supply
 * the body and the nested reply list. The attribute and element names match those written by
 * MessageSerializer, so renaming one side breaks the round trip. Every hook here writes into the
 * inherited mBuilder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.data.serialize.impl.DateConverter;
import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.dom.annotations.Replies;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class MessageDeserializer extends AbstractBuilderDeserializer<Message, Message.Builder>
{
    public static class Factory implements DeserializerFactory<Message>
    {
        @Override
        public MessageDeserializer createDeserializer()
        {
            return new MessageDeserializer();
        }
    } // Factory

    public MessageDeserializer()
    {
        super("Message");
    }

    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context)
        throws SerializationException
    {
        // The base class reads its own attributes first, and the fields below are then added to
        // the same builder.
        super.deserializeAttributes(input, context);

        mBuilder.setAuthorId(input.getAttributeValue("authorId"));
        mBuilder.setAuthorName(input.getAttributeValue("authorName"));
        // Dates travel as strings and are turned back into values by DateConverter.deconvert, the
        // counterpart of the DateConverter that MessageSerializer passes to serializeAttribute.
        mBuilder.setDate(new DateConverter().deconvert(input.getAttributeValue("date")));
        mBuilder.setCompletionAuthorId(input.getAttributeValue("completionAuthorId"));
        mBuilder.setCompletionAuthorName(input.getAttributeValue("completionAuthorName"));
        mBuilder.setCompletionDate(new DateConverter().deconvert(input.getAttributeValue("completionDate")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // A Text child is deserialized as a String and becomes the message body; setText is called
        // once for each Text child met.
        this.registerChildElementProcessor(new ChildElementProcessor<String>("Text", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setText(child);
            }
        });

        // A Replies child holds further Message elements, so messages and their replies nest
        // inside each other.
        this.registerChildElementProcessor(new ChildElementProcessor<Replies>("Replies", Replies.class)
        {
            @Override
            public void processDeserializedChild(Replies child) throws SerializationException
            {
                mBuilder.setReplies(child);
            }
        });
    }

    /**
     * The parent is ignored, and every Message starts from a new, empty builder.
     */
    @Override
    protected Message.Builder createBuilder(Object parent)
    {
        return new Message.Builder();
    }

    protected Class<?> getParentObjectClass()
    {
        return null;
    }

    /**
     * Returning true accepts any parent, and getParentObjectClass returning null names no required
     * parent type.
     */
    protected boolean checkParentObject(Object parent)
    {
        return true;
    }
}
