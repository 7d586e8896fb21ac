/*
 * Rebuilds a Message from a "Message" element. Six attributes give author and completion details,
 * a "Text" child gives the body, and a "Replies" child gives nested replies. The attribute names
 * and DateConverter match those MessageSerializer writes, so a written message reads back under
 * the same names. Replies are read by RepliesDeserializer, which in turn collects Message
 * children, so messages and replies can nest to any depth.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.data.serialize.impl.DateConverter;
import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.dom.annotations.Replies;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class MessageDeserializer extends AbstractBuilderDeserializer<Message, Message.Builder> {

    public static class Factory implements DeserializerFactory<Message> {

        @Override
        public MessageDeserializer createDeserializer() {
            return new MessageDeserializer();
        }

    }

    public MessageDeserializer() {
        super("Message");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        mBuilder.setAuthorId(input.getAttributeValue("authorId"));
        mBuilder.setAuthorName(input.getAttributeValue("authorName"));
        // Both dates go through a new DateConverter each time. The author ids and names are stored
        // as the raw attribute strings.
        mBuilder.setDate(new DateConverter().deconvert(input.getAttributeValue("date")));
        mBuilder.setCompletionAuthorId(input.getAttributeValue("completionAuthorId"));
        mBuilder.setCompletionAuthorName(input.getAttributeValue("completionAuthorName"));
        mBuilder.setCompletionDate(new DateConverter().deconvert(input.getAttributeValue("completionDate")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<String>("Text", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                // Text arrives as a String child and goes to setText, while Replies arrives as a
                // whole Replies object built by its own deserializer.
                mBuilder.setText(child);
            }

        });

        registerChildElementProcessor(new ChildElementProcessor<Replies>("Replies", Replies.class) {
            @Override
            public void processDeserializedChild(Replies child) throws SerializationException {
                mBuilder.setReplies(child);
            }
        });
    }

    @Override
    protected Message.Builder createBuilder(Object parent) {
        return new Message.Builder();
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }

}
