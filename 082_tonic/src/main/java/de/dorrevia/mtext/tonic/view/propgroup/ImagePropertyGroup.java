package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

import java.util.Map;

/**
 * {@link PropertyGroup} for all image properties that are contained in styles of type VImage.
 *
 * @see ImageProperties
 */
public interface ImagePropertyGroup extends PropertyGroup {
    /**
     * @return image type
     */
    String getImageType();

    /**
     * @return image data as base64 encoded string
     */
    String getInlineImageData();

    /**
     * @return inline image parameters
     */
    Map<String, String> getInlineImageParams();

    /**
     * @return inline image data object
     */
    Object getInlineImageDataObj();

    /**
     * @return whether scaling of image is pixelated or smoothed (bilinear)
     */
    Boolean isScalePixelated();
}
