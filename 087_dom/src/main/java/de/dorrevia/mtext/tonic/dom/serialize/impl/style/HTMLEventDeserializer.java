/*
 * Rebuilds an HTMLEvent from its element in three steps that share state through named props.
 * deserializeAttributes stores the name attribute under "Name". The adopted processor stores an
 * embedded Script under "ScriptObject". createDeserializedObject then reads both props back and
 * passes them to the HTMLEvent constructor. The prop keys must match exactly across these steps.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class HTMLEventDeserializer extends AbstractPropDeserializer<HTMLEvent> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<HTMLEvent> {
        public HTMLEventDeserializer createDeserializer() {
            return new HTMLEventDeserializer();
        }
    }

    public HTMLEventDeserializer() {
        super("HTMLEvent");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        setProp("Name", input.getAttributeValue("name"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // The Script is adopted rather than read as a named child, which matches
        // HTMLEventSerializer writing the script's attributes, text and elements straight into the
        // HTMLEvent element.
        registerAdoptedProcessor(new AbstractDeserializer.AdoptedProcessor<Script>(Script.class) {
            @Override
            public void processDeserializedAdopted(Script adopted) throws SerializationException {
                // The outer-class qualifier directs setProp to this deserializer's prop store
                // rather than to the anonymous processor.
                HTMLEventDeserializer.this.setProp("ScriptObject", adopted);
            }
        });
    }

    @Override
    protected HTMLEvent createDeserializedObject() {
        // The casts match the types stored under "Name" and "ScriptObject" earlier.
        return new HTMLEvent((String) getProp("Name"), (Script) getProp("ScriptObject"));
    }
}
