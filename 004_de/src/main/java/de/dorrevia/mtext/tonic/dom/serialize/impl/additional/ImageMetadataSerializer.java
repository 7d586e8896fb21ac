/*
 * Writes image metadata as attributes of an "ImageMetadata" element. Physical width and height go
 * through a unit-value converter, the resolutions are written as doubles, the pixel sizes as
 * integers, the absolute URI as plain text and the pixelated-scaling flag as a boolean. Each
 * attribute gets its own newly created converter, so no converter instance is shared between
 * attributes, calls or serializers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.additional;

import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DoubleConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ImageMetadataSerializer extends AbstractSerializer<ImageMetadata> {

    public static class Factory implements SerializerFactory<ImageMetadata> {

        @Override
        public ImageMetadataSerializer createSerializer() {
            return new ImageMetadataSerializer();
        }

    }

    public ImageMetadataSerializer() {
        super("ImageMetadata");
    }

    @Override
    protected void serializeAttributes(ImageMetadata element, Output output, SerializerContext context)
        throws SerializationException {
        // Inherited attributes are written first, then these eight are passed on in the fixed
        // order shown.
        super.serializeAttributes(element, output, context);
        serializeAttribute("width", new UnitValueConverter(), element.getWidth(), output);
        serializeAttribute("height", new UnitValueConverter(), element.getHeight(), output);
        serializeAttribute("horizontalResolution", new DoubleConverter(), element.getHorizontalResolution(), output);
        serializeAttribute("verticalResolution", new DoubleConverter(), element.getVerticalResolution(), output);
        serializeAttribute("pixelWidth", new IntegerConverter(), element.getPixelWidth(), output);
        serializeAttribute("pixelHeight", new IntegerConverter(), element.getPixelHeight(), output);
        // The URI uses the overload without a converter, so it is passed on exactly as
        // getAbsoluteURI returns it.
        serializeAttribute("absoluteURI", element.getAbsoluteURI(), output);
        serializeAttribute("scalePixelated", new BooleanConverter(), element.isScalePixelated(), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
