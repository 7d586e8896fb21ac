/*
 * Collects the HTMLEvent children of an "HTMLEvents" element into an HTMLEvents builder. Each
 * deserialized HTMLEvent is appended with addValue in the order the processor receives them.
 * Unlike the style variants, the builder takes no parent, and the parent checks accept anything.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;
import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class HTMLEventsDeserializer extends AbstractBuilderDeserializer<HTMLEvents, HTMLEvents.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<HTMLEvents> {
        public HTMLEventsDeserializer createDeserializer() {
            return new HTMLEventsDeserializer();
        }
    }

    public HTMLEventsDeserializer() {
        super("HTMLEvents");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<HTMLEvent>("HTMLEvent", HTMLEvent.class) {
            @Override
            public void processDeserializedChild(HTMLEvent child) throws SerializationException {
                mBuilder.addValue(child);
            }
        });
    }

    @Override
    protected HTMLEvents.Builder createBuilder(Object parent) {
        return HTMLEvents.builder();
    }

    /**
     * Returning null declares that no particular parent type is required.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * Every parent is accepted, including null, which fits createBuilder ignoring its parent
     * argument.
     */
    protected boolean checkParentObject(Object parent) {
        return true;
    }

}
