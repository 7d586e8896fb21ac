/*
 * Writes an InlineImage as an "InlineImage" element in the dom namespace: the elements of
 * AbstractImageSerializer, then a "Style" element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlineImageSerializer extends AbstractImageSerializer<InlineImage> {

    public static class Factory implements AbstractSerializer.SerializerFactory<InlineImage> {
        public InlineImageSerializer createSerializer() {
            return new InlineImageSerializer();
        }
    }

    public InlineImageSerializer() {
        super("InlineImage");
    }

    @Override
    protected void serializeElements(InlineImage value, Output output, SerializerContext context) throws SerializationException {
        // The style is the only element added after the base image elements, so this is all
        // InlineImageDeserializer needs to handle beyond its base class.
        super.serializeElements(value, output, context);
        serializeElement("Style", value.getStyle(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
