/*
 * Writes an ImageMetadata as attributes only: each getter value is turned into a string by a
 * converter and emitted under the attribute name that ImageMetadataDeserializer reads back. Widths
 * and heights go through UnitValueConverter, resolutions through DoubleConverter, pixel sizes
 * through IntegerConverter and the scaling flag through BooleanConverter. The absolute URI is
 * written as a plain string.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.additional;

import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.DoubleConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ImageMetadataSerializer extends AbstractSerializer<ImageMetadata> {

    public static class Factory implements AbstractSerializer.SerializerFactory<ImageMetadata> {

        public ImageMetadataSerializer createSerializer() {
            return new ImageMetadataSerializer();
        }
    }

    public ImageMetadataSerializer() {
        super("ImageMetadata");
    }

    @Override
    protected void serializeAttributes(ImageMetadata value, Output output, SerializerContext context) throws SerializationException {
        // Super runs first, so any attributes from the base class are written before these eight.
        super.serializeAttributes(value, output, context);
        serializeAttribute("width", new UnitValueConverter(), value.getWidth(), output);
        serializeAttribute("height", new UnitValueConverter(), value.getHeight(), output);
        serializeAttribute("horizontalResolution", (Converter) new DoubleConverter(), value.getHorizontalResolution(), output);
        serializeAttribute("verticalResolution", (Converter) new DoubleConverter(), value.getVerticalResolution(), output);
        serializeAttribute("pixelWidth", (Converter) new IntegerConverter(), value.getPixelWidth(), output);
        serializeAttribute("pixelHeight", (Converter) new IntegerConverter(), value.getPixelHeight(), output);
        // Uses the overload without a converter, matching the deserializer, which stores this
        // attribute unconverted.
        serializeAttribute("absoluteURI", value.getAbsoluteURI(), output);
        serializeAttribute("scalePixelated", (Converter) new BooleanConverter(), value.isScalePixelated(), output);
    }

    /**
     * Same namespace string as the other serializers in this package.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
