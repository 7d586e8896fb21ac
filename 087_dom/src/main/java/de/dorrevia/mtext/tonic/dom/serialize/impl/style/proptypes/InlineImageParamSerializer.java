/*
 * Writes an InlineImageParam as an "InlineImageParam" element in the dom namespace. The name
 * becomes an attribute, and the expression script is adopted: its attributes, text and elements
 * are written into this same element during the three matching phases, not as a separate child
 * element. InlineImageParamDeserializer depends on this layout to recover the Script.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link InlineImageParam} objects.
 */
public class InlineImageParamSerializer extends AbstractSerializer<InlineImageParam> {

    public static class Factory implements SerializerFactory<InlineImageParam> {

        public InlineImageParamSerializer createSerializer() {
            return new InlineImageParamSerializer();
        }
    }

    public InlineImageParamSerializer() {
        super("InlineImageParam");
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeAttributes(InlineImageParam param, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(param, output, context);

        // The name is written as a plain string with no converter. The script's own attributes are
        // then added to the same element.
        serializeAttribute("name", param.getName(), output);
        serializeAdoptedAttributes(param.getExpressionScript(), output, context);
    }

    protected void serializeElementText(InlineImageParam param, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(param, output, context);

        // The script's text is written as this element's text, after any text the base class
        // writes.
        serializeAdoptedElementText(param.getExpressionScript(), output, context);
    }

    protected void serializeElements(InlineImageParam param, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(param, output, context);

        // The script's elements become children of this element, so each of the three overrides
        // hands the same script to its matching adopted hook.
        serializeAdoptedElements(param.getExpressionScript(), output, context);
    }
}
