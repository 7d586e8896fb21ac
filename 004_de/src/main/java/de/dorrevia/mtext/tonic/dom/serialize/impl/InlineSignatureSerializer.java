/*
 * Writes an InlineSignature as element "InlineSignature". It has a reasonOptional attribute, and
 * its elements are Style, an optional Reasons list and the children, in that order. The attribute
 * and the list are each written only in one case, so InlineSignatureDeserializer must cope with
 * either being absent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlineSignatureSerializer extends AbstractInlineFieldSerializer<InlineSignature> {

    public static class Factory implements AbstractSerializer.SerializerFactory<InlineSignature> {
        @Override
        public InlineSignatureSerializer createSerializer() {
            return new InlineSignatureSerializer();
        }
    }

    public InlineSignatureSerializer() {
        super("InlineSignature");
    }

    @Override
    protected void serializeAttributes(InlineSignature value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);

        // Only false is written. For true the attribute is left out entirely.
        if (!value.isReasonOptional()) {
            serializeAttribute("reasonOptional", new BooleanConverter(), value.isReasonOptional(), output);
        }
    }

    @Override
    protected void serializeElements(InlineSignature value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        serializeElement("Style", value.getStyle(), output, context);

        if (value.hasReasons()) {
            // This is skipped when hasReasons is false, so no empty Reasons wrapper appears. Each
            // reason goes out as one Reason element inside it.
            serializeList("Reasons", "Reason", null, value.getReasons(), output, context);
        }

        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
