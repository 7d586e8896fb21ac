/*
 * Writes a ResolvedParam as a "ResolvedParam" element with a name attribute. Its value expression
 * is not nested as a child element. Instead, its attributes, text and child elements are merged
 * into this same element through the adopted-serialize methods. Each of the three phases calls the
 * base class first and then adds the expression's part.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.ResolvedParam;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ResolvedParamSerializer extends AbstractSerializer<ResolvedParam> {
    public static class Factory implements AbstractSerializer.SerializerFactory<ResolvedParam> {
        @Override
        public ResolvedParamSerializer createSerializer() {
            return new ResolvedParamSerializer();
        }
    }

    public ResolvedParamSerializer() {
        super("ResolvedParam");
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    @Override
    protected void serializeAttributes(ResolvedParam value, Output output,
                                       SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // The parameter name comes before the expression's attributes, so it always leads the
        // attribute list.
        serializeAttribute("name", value.getName(), output);

        // The value expression's attributes are written onto this element instead of onto a nested
        // expression element.
        serializeAdoptedAttributes(value.getValueExpression(), output, context);
    }

    @Override
    protected void serializeElementText(ResolvedParam value, Output output,
                                        SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);

        // Any text that the value expression contributes is appended after the base element text.
        serializeAdoptedElementText(value.getValueExpression(), output, context);
    }

    @Override
    protected void serializeElements(ResolvedParam value, Output output,
                                     SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // The value expression's child elements follow the base elements inside this element.
        serializeAdoptedElements(value.getValueExpression(), output, context);
    }
}
