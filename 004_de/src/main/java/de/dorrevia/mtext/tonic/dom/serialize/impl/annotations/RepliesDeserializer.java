/*
 * Rebuilds a Replies object from a "Replies" element by adding each "Message" child to the
 * builder. MessageDeserializer reads a "Replies" child in turn, so together they let reply threads
 * nest. Any parent is accepted, and the builder is made without looking at the parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.dom.annotations.Replies;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RepliesDeserializer extends AbstractBuilderDeserializer<Replies, Replies.Builder> {

    public static class Factory implements DeserializerFactory<Replies> {

        @Override
        public RepliesDeserializer createDeserializer() {
            return new RepliesDeserializer();
        }

    }

    public RepliesDeserializer() {
        super("Replies");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<Message>("Message", Message.class) {
            @Override
            public void processDeserializedChild(Message child) throws SerializationException {
                // Messages are added one per child, so the reply list follows the order in which
                // the children are processed.
                mBuilder.addMessage(child);
            }
        });
    }

    @Override
    protected Replies.Builder createBuilder(Object parent) {
        return new Replies.Builder();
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
