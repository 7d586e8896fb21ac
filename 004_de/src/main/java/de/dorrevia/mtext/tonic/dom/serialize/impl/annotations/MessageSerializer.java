/*
 * Writes a Message as a "Message" element. Author and completion details become attributes, and
 * the text and replies become child elements, each group following what the superclass writes.
 * Dates go through DateConverter in both directions, matching MessageDeserializer. The Replies
 * child holds further messages, so the output nests.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.data.serialize.impl.DateConverter;
import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class MessageSerializer extends AbstractSerializer<Message> {

    public static class Factory implements SerializerFactory<Message> {

        @Override
        public MessageSerializer createSerializer() {
            return new MessageSerializer();
        }

    }

    public MessageSerializer() {
        super("Message");
    }

    @Override
    protected void serializeAttributes(Message element, Output output, SerializerContext context)
        throws SerializationException {
        super.serializeAttributes(element, output, context);
        serializeAttribute("authorId", element.getAuthorId(), output);
        serializeAttribute("authorName", element.getAuthorName(), output);
        // Only the two dates use a converter; the ids and names are written as returned.
        serializeAttribute("date", new DateConverter(), element.getDate(), output);
        serializeAttribute("completionAuthorId", element.getCompletionAuthorId(), output);
        serializeAttribute("completionAuthorName", element.getCompletionAuthorName(), output);
        serializeAttribute("completionDate", new DateConverter(), element.getCompletionDate(), output);
    }

    @Override
    protected void serializeElements(Message element, Output output, SerializerContext context)
        throws SerializationException {
        super.serializeElements(element, output, context);
        // Text is written before Replies, using the same names MessageDeserializer registers
        // processors for.
        serializeElement("Text", element.getText(), output, context);
        serializeElement("Replies", element.getReplies(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
