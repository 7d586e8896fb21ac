/*
 * Writes an ImageStyle as an "ImageStyle" element in the namespace from getNamespace. The base
 * style elements come first, then the variants inside a Variants wrapper, then the styles of child
 * elements. The Factory returns a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ImageStyleSerializer extends AbstractStyleSerializer<ImageStyle> {
    public static class Factory implements SerializerFactory<ImageStyle> {
        @Override
        public ImageStyleSerializer createSerializer() {
            return new ImageStyleSerializer();
        }
    }

    public ImageStyleSerializer() {
        super("ImageStyle");
    }

    @Override
    protected void serializeElements(ImageStyle value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // The wrapper name matches the Variants processor in ImageStyleDeserializer, so written
        // variants can be read back.
        serializeIterable("Variants", value.getVariants(), output, context);
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
