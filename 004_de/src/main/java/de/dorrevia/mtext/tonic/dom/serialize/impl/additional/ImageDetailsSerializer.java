/*
 * Writes an ImageDetails object as an "ImageDetails" element in the dom namespace. Its dimensions
 * and page number become child elements, placed after whatever the superclass emits. The nested
 * Factory hands out a fresh serializer on each call, so no instance is shared between callers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.additional;

import de.dorrevia.mtext.tonic.dom.additional.ImageDetails;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ImageDetailsSerializer extends AbstractSerializer<ImageDetails> {

    public static class Factory implements SerializerFactory<ImageDetails> {

        @Override
        public ImageDetailsSerializer createSerializer() {
            return new ImageDetailsSerializer();
        }

    }

    public ImageDetailsSerializer() {
        super("ImageDetails");
    }

    @Override
    protected void serializeElements(ImageDetails element, Output output, SerializerContext context)
        throws SerializationException {
        // The superclass's elements come first, then Dimensions and then PageNumber, in that
        // order.
        super.serializeElements(element, output, context);
        serializeElement("Dimensions", element.getDimensions(), output, context);
        serializeElement("PageNumber", element.getPageNumber(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
