/*
 * Writes a Guideline as a Guideline element in the pli namespace, with its position as an integer
 * attribute and its orientation as a boolean attribute. The nested Factory returns a new
 * serializer on each call, and SerializerRegistrar registers it for the Guideline class.
 */
package de.dorrevia.mtext.tonic.pli.serialize.impl;

import de.dorrevia.mtext.tonic.pli.Guideline;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class GuidelineSerializer extends AbstractSerializer<Guideline> {

    public static class Factory implements SerializerFactory<Guideline> {

        public GuidelineSerializer createSerializer() {
            return new GuidelineSerializer();
        }
    }

    public GuidelineSerializer() {
        super("Guideline");
    }

    @Override
    protected void serializeAttributes(Guideline value, Output output, SerializerContext context) throws SerializationException {
        // The base class writes its attributes first, and then position and horizontal are added
        // after them.
        super.serializeAttributes(value, output, context);

        serializeAttribute("position", new IntegerConverter(), value.getPosition(), output);
        serializeAttribute("horizontal", new BooleanConverter(), value.isHorizontal(), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:pli";
    }
}
