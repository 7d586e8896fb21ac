/*
 * Writes an Image as an "Image" element in the dom namespace. The output is the elements of
 * AbstractImageSerializer followed by Hyperlink, Annotations and Style children. These are the
 * names ImageDeserializer registers processors for.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ImageSerializer extends AbstractImageSerializer<Image> {

    public static class Factory implements AbstractSerializer.SerializerFactory<Image> {
        public ImageSerializer createSerializer() {
            return new ImageSerializer();
        }
    }

    public ImageSerializer() {
        super("Image");
    }

    @Override
    protected void serializeElements(Image value, Output output, SerializerContext context) throws SerializationException {
        // The order is fixed: the base image elements first, then the hyperlink script, the
        // annotations and the style, in that sequence.
        super.serializeElements(value, output, context);
        serializeElement("Hyperlink", value.getHyperlinkScript(), output, context);
        serializeElement("Annotations", value.getAnnotations(), output, context);
        serializeElement("Style", value.getStyle(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
