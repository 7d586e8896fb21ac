package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

import java.util.Map;

/**
 * Accessor for image properties that are contained in styles of type VImage.
 */
public interface ImageProperties {
    /**
     * Each property below repeats this value as a string literal for its group, so renaming the ID
     * means editing every constructor call too.
     */
    String ID = "ImagePropertyGroup";

    /**
     * Type of the image.
     * Default: null
     */
    Property<String, ImagePropertyGroup> IMAGE_TYPE = new Property("ImagePropertyGroup", "Image.IMAGE_TYPE",
        String.class, null, "ImageType", null, 166);

    /**
     * String with Base64 encoded image data.
     * Default: null
     */
    Property<String, ImagePropertyGroup> INLINE_IMAGE_DATA = new Property("ImagePropertyGroup",
        "Image.INLINE_IMAGE_DATA", String.class, null, "InlineImageData", null, 167);

    /**
     * Image parameters of inline image, may be used on renderer specific image data.
     * Default: null
     */
    Property<Map, ImagePropertyGroup> INLINE_IMAGE_PARAMS = new Property("ImagePropertyGroup",
        "Image.INLINE_IMAGE_PARAMS", Map.class, null, "InlineImageParams", null, 168);

    /**
     * Image data object of inline image, may be used on renderer specific image object.
     * Default: null
     */
    Property<Object, ImagePropertyGroup> INLINE_IMAGE_DATA_OBJ = new Property("ImagePropertyGroup",
        "Image.INLINE_IMAGE_DATA_OBJ", Object.class, null, "InlineImageDataObj", null, 169);

    /**
     * Defines whether the scaling of the image is pixelated (nearest neighbor) or smoothed (bilinear) during rendering.
     * Default: null
     */
    Property<Boolean, ImagePropertyGroup> SCALE_PIXELATED = new Property("ImagePropertyGroup",
        "Image.SCALE_PIXELATED", Boolean.class, null, "ScalePixelated", null, 170);

    /**
     * Lists all five constants in declaration order, matching the trailing numbers 166 to 170.
     * INLINE_IMAGE_PARAMS uses raw Map.class because a class literal cannot carry Map<String,
     * String>.
     */
    Property[] ALL = {
        IMAGE_TYPE,
        INLINE_IMAGE_DATA,
        INLINE_IMAGE_PARAMS,
        INLINE_IMAGE_DATA_OBJ,
        SCALE_PIXELATED
    };
}
