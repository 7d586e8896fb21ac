/*
 * Rebuilds an ImageMetadata entirely from attributes of its element and registers no child
 * processors. Each attribute is read as a string, turned into its typed value by a converter, and
 * stored as a prop under a capitalized key. createDeserializedObject then pulls all eight props
 * back out and passes them to the constructor. Attribute names must match the ones
 * ImageMetadataSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.additional;

import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.DoubleConverter;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ImageMetadataDeserializer extends AbstractPropDeserializer<ImageMetadata> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ImageMetadata> {

        @Override
        public ImageMetadataDeserializer createDeserializer() {
            return new ImageMetadataDeserializer();
        }
    }

    public ImageMetadataDeserializer() {
        super("ImageMetadata");
    }

    /**
     * Runs during attribute parsing, before createDeserializedObject, which depends on every prop
     * set here.
     */
    protected void deserializeAttributes(Input input, DeserializerContext context)
        throws SerializationException {
        super.deserializeAttributes(input, context);
        setProp("Width", new UnitValueConverter().deconvert(input.getAttributeValue("width")));
        setProp("Height", new UnitValueConverter().deconvert(input.getAttributeValue("height")));
        setProp("HorizontalResolution", new DoubleConverter().deconvert(input.getAttributeValue("horizontalResolution")));
        setProp("VerticalResolution", new DoubleConverter().deconvert(input.getAttributeValue("verticalResolution")));
        setProp("PixelWidth", new IntegerConverter().deconvert(input.getAttributeValue("pixelWidth")));
        setProp("PixelHeight", new IntegerConverter().deconvert(input.getAttributeValue("pixelHeight")));
        // absoluteURI is the only attribute stored as the raw string, with no converter applied.
        setProp("AbsoluteURI", input.getAttributeValue("absoluteURI"));
        setProp("ScalePixelated", new BooleanConverter().deconvert(input.getAttributeValue("scalePixelated")));
    }

    @Override
    protected ImageMetadata createDeserializedObject() {
        // The primitive casts unbox the stored Integer, Double and Boolean values, so the pixel
        // sizes, both resolutions and the scalePixelated flag must hold non-null values here, or
        // unboxing throws a NullPointerException. Width, Height and AbsoluteURI are passed through
        // as references without unboxing.
        return new ImageMetadata((String) getProp("AbsoluteURI"),
                (UnitValue) getProp("Width"), (UnitValue) getProp("Height"),
                (int) (Integer) getProp("PixelWidth"), (int) (Integer) getProp("PixelHeight"),
                (double) (Double) getProp("HorizontalResolution"), (double) (Double) getProp("VerticalResolution"),
                (boolean) (Boolean) getProp("ScalePixelated"));
    }
}
