/*
 * Writes an HTMLEvent as an "HTMLEvent" element. The event name becomes the name attribute. The
 * event's Script is written through the adopted calls at each of the three output stages,
 * attributes, text and elements, so its content goes into this element. Each override calls super
 * first, so base output comes before the event's own output. HTMLEventDeserializer reads this
 * layout back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class HTMLEventSerializer extends AbstractSerializer<HTMLEvent> {

    public static class Factory implements AbstractSerializer.SerializerFactory<HTMLEvent> {
        public HTMLEventSerializer createSerializer() {
            return new HTMLEventSerializer();
        }
    }

    public HTMLEventSerializer() {
        super("HTMLEvent");
    }

    @Override
    protected void serializeAttributes(HTMLEvent value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // The attribute key "name" must equal the key HTMLEventDeserializer passes to
        // getAttributeValue.
        serializeAttribute("name", value.getName(), output);

        // The script's attributes are written on the HTMLEvent element itself, next to name.
        serializeAdoptedAttributes(value.getScriptObject(), output, context);
    }

    @Override
    protected void serializeElementText(HTMLEvent value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);

        serializeAdoptedElementText(value.getScriptObject(), output, context);
    }

    @Override
    protected void serializeElements(HTMLEvent value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        serializeAdoptedElements(value.getScriptObject(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
