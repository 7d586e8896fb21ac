/*
 * Writes a Span as a "Span" element in the tonic DOM namespace. After the base content elements it
 * adds the Annotations, the hyperlink and alt scripts, the style, and finally each item from
 * getItems. The four named elements use the names SpanDeserializer routes to the matching builder
 * setters.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SpanSerializer extends ContentElementSerializer<Span> {
    public static class Factory implements SerializerFactory<Span> {
        public SpanSerializer createSerializer() {
            return new SpanSerializer();
        }
    }

    public SpanSerializer() {
        super("Span");
    }

    @Override
    protected void serializeElements(final Span value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        serializeElement("Annotations", value.getAnnotations(), output, context);
        // Hyperlink and Alt both hold Script values, and only these element names distinguish them
        // when they are read back.
        serializeElement("Hyperlink", value.getHyperlinkScript(), output, context);
        serializeElement("Alt", value.getAltScript(), output, context);
        serializeElement("Style", value.getStyle(), output, context);
        // Items are written last, in the iteration order of getItems.
        serializeChildrenIterable(value.getItems(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
