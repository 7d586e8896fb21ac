/*
 * Rebuilds a Replies container by collecting its Message children into a Replies.Builder, with one
 * addMessage call per child in the order they are read. It is the reading counterpart of
 * RepliesSerializer. Because each Message may hold its own Replies, this deserializer and
 * MessageDeserializer recurse into each other.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.dom.annotations.Replies;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RepliesDeserializer extends AbstractBuilderDeserializer<Replies, Replies.Builder>
{
    public static class Factory implements DeserializerFactory<Replies>
    {
        @Override
        public RepliesDeserializer createDeserializer()
        {
            return new RepliesDeserializer();
        }
    } // Factory

    public RepliesDeserializer()
    {
        super("Replies");
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Only children named Message are registered, and each one is deserialized as a Message
        // object.
        this.registerChildElementProcessor(new ChildElementProcessor<Message>("Message", Message.class)
        {
            @Override
            public void processDeserializedChild(Message child) throws SerializationException
            {
                mBuilder.addMessage(child);
            }
        });
    }

    /**
     * The parent is ignored, and each Replies starts from an empty builder.
     */
    @Override
    protected Replies.Builder createBuilder(Object parent)
    {
        return new Replies.Builder();
    }

    protected Class<?> getParentObjectClass()
    {
        return null;
    }

    /**
     * Any parent is accepted.
     */
    protected boolean checkParentObject(Object parent)
    {
        return true;
    }
}
