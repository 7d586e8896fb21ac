/*
 * Writes an HTMLEvents collection as an "HTMLEvents" element with one child per entry of
 * getValues. The entries follow whatever elements the base class writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class HTMLEventsSerializer extends AbstractSerializer<HTMLEvents> {

    public static class Factory implements AbstractSerializer.SerializerFactory<HTMLEvents> {
        public HTMLEventsSerializer createSerializer() {
            return new HTMLEventsSerializer();
        }
    }

    public HTMLEventsSerializer() {
        super("HTMLEvents");
    }

    @Override
    protected void serializeElements(HTMLEvents value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // Children are written in the iteration order of getValues, and HTMLEventsDeserializer
        // appends them back in the order it reads them.
        serializeChildrenIterable(value.getValues(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
