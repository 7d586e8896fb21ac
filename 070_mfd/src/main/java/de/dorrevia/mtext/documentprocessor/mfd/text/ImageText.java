/*
 * Carries the TextObj of a preloaded text pseudo-image, taken from the ImageInfo under
 * ImagePreloaderText.TEXT_OBJ_KEY, and marks it with the custom flavor that ImageConverterTextG2D
 * accepts.
 */
package de.dorrevia.mtext.documentprocessor.mfd.text;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

public class ImageText extends AbstractImage {
    public static final ImageFlavor FLAVOR = new ImageFlavor("de.dorrevia.mtext.text");
    private final TextObj mObj;

    public ImageText(ImageInfo info) {
        super(info);
        mObj = (TextObj)info.getCustomObjects().get(ImagePreloaderText.TEXT_OBJ_KEY);
    }

    public ImageFlavor getFlavor() {
        return FLAVOR;
    }

    public boolean isCacheable() {
        return true;
    }

    public TextObj getObj() {
        return mObj;
    }

}
