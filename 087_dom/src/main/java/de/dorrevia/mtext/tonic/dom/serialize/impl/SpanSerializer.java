/*
 * Writes a Span's child elements in this order: the inherited ones, then Annotations, the
 * Hyperlink and Alt scripts and Style, then each item from getItems(). Attributes come unchanged
 * from ContentElementSerializer. The element names are the ones SpanDeserializer registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for the public document element <code>Span</code>.
 *
 */
public class SpanSerializer extends ContentElementSerializer<Span> {

    /**
     * Returns a new SpanSerializer on every call.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<Span> {

        @Override
        public SpanSerializer createSerializer() {
            return new SpanSerializer();
        }
    }

    public SpanSerializer() {
        super("Span");
    }

    @Override
    protected void serializeElements(final Span value, final Output output, final SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);
        serializeElement("Annotations", value.getAnnotations(), output, context);
        // Both scripts are written under separate names because SpanDeserializer reads each as a
        // Script and can tell them apart only by name.
        serializeElement("Hyperlink", value.getHyperlinkScript(), output, context);
        serializeElement("Alt", value.getAltScript(), output, context);
        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getItems(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
