/*
 * Writes a ResolvedParam as an element in the dom namespace with its name attribute. The value
 * expression is handed to the adopted-serialization helpers in each of the attribute, text and
 * element phases, so its parts are written within this element's own phases.
 * ResolvedParamDeserializer collects it back through an adopted Script processor.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.ResolvedParam;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ResolvedParamSerializer extends AbstractSerializer<ResolvedParam> {

    public static class Factory implements SerializerFactory<ResolvedParam> {

        @Override
        public ResolvedParamSerializer createSerializer() {
            return new ResolvedParamSerializer();
        }

    }

    public ResolvedParamSerializer() {
        super("ResolvedParam");
    }

    @Override
    protected void serializeAttributes(ResolvedParam value, Output output,
                                       SerializerContext context) throws SerializationException {
        // Each phase calls the base class first and then the adopted expression, so the base
        // output always comes before the expression's.
        super.serializeAttributes(value, output, context);
        serializeAttribute("name", value.getName(), output);
        // The adopted attributes follow the name attribute.
        serializeAdoptedAttributes(value.getValueExpression(), output, context);
    }

    @Override
    protected void serializeElementText(ResolvedParam value, Output output,
                                        SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);
        serializeAdoptedElementText(value.getValueExpression(), output, context);
    }

    @Override
    protected void serializeElements(ResolvedParam value, Output output,
                                     SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        serializeAdoptedElements(value.getValueExpression(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
