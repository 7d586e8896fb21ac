/*
 * Writes a Message as a "Message" element in the dom namespace. Author and date fields go out as
 * attributes, and the body text and nested Replies go out as child elements. Each method first
 * delegates to the base class. The names here must stay equal to those MessageDeserializer reads,
 * or values are lost when the message is read back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.data.serialize.impl.DateConverter;
import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class MessageSerializer extends AbstractSerializer<Message>
{
    public static class Factory implements SerializerFactory<Message>
    {
        @Override
        public MessageSerializer createSerializer()
        {
            return new MessageSerializer();
        }
    } // Factory

    public MessageSerializer()
    {
        super("Message");
    }

    @Override
    protected void serializeAttributes(Message obj, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeAttributes(obj, output, context);
        this.serializeAttribute("authorId", obj.getAuthorId(), output);
        this.serializeAttribute("authorName", obj.getAuthorName(), output);
        // Dates are written through a DateConverter so that MessageDeserializer can turn the
        // strings back with DateConverter.deconvert.
        this.serializeAttribute("date", new DateConverter(), obj.getDate(), output);
        this.serializeAttribute("completionAuthorId", obj.getCompletionAuthorId(), output);
        this.serializeAttribute("completionAuthorName", obj.getCompletionAuthorName(), output);
        this.serializeAttribute("completionDate", new DateConverter(), obj.getCompletionDate(), output);
    }

    @Override
    protected void serializeElements(Message obj, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(obj, output, context);

        this.serializeElement("Text", obj.getText(), output, context);
        // Replies is written as a child element, which lets a list of replies sit inside each
        // message and further messages sit inside it.
        this.serializeElement("Replies", obj.getReplies(), output, context);
    }

    /**
     * This is the same namespace URI that the other dom serializers return.
     */
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
