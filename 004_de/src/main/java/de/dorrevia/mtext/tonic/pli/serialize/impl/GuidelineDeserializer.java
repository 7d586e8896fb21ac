/*
 * Rebuilds a Guideline from serialized input in two steps. deserializeAttributes converts the
 * position and horizontal attributes and stores them as props, and createDeserializedObject reads
 * those props back to call the Guideline constructor. The nested Factory returns a new
 * deserializer on every call.
 */
package de.dorrevia.mtext.tonic.pli.serialize.impl;

import de.dorrevia.mtext.tonic.pli.Guideline;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class GuidelineDeserializer extends AbstractPropDeserializer<Guideline> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<Guideline> {

        public GuidelineDeserializer createDeserializer() {
            return new GuidelineDeserializer();
        }

    }

    public GuidelineDeserializer() {
        super("Guideline");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        setProp("Position", new IntegerConverter().deconvert(input.getAttributeValue("position")));
        setProp("Horizontal", new BooleanConverter().deconvert(input.getAttributeValue("horizontal")));
    }

    @Override
    protected Guideline createDeserializedObject() {
        // If either stored prop is null, unboxing it into the constructor's int or boolean
        // parameter throws NullPointerException.
        return new Guideline((Integer) getProp("Position"), (Boolean) getProp("Horizontal"));
    }

}
