/*
 * Writes an InlineLabelContainer under the element name "Label", with the inherited elements
 * first, then Style, then each child in iteration order. The push button, radio button and
 * signature deserializers register a "Label" child processor for InlineLabelContainer, so this
 * name must stay in step with them.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlineLabelContainerSerializer extends NonLeafContentElementSerializer<InlineLabelContainer> {

    public static class Factory implements AbstractSerializer.SerializerFactory<InlineLabelContainer> {
        @Override
        public InlineLabelContainerSerializer createSerializer() {
            return new InlineLabelContainerSerializer();
        }
    }

    public InlineLabelContainerSerializer() {
        super("Label");
    }

    @Override
    protected void serializeElements(InlineLabelContainer value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        // Style goes after the inherited elements and before the children, so a reader meets it in
        // that order.
        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
