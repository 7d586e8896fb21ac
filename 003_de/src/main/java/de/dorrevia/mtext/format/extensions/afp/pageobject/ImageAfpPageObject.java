/*
 * Image wrapper for the xmlgraphics image loader that marks an image as an AFP page object, the
 * flavor that AfpImageHandlerPageObject draws.
 */
package de.dorrevia.mtext.format.extensions.afp.pageobject;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

public class ImageAfpPageObject extends AbstractImage {

    public static final ImageFlavor AFP_PAGE_OBJECT = new ImageFlavor("AfpPageObject");

    public ImageAfpPageObject(ImageInfo info) {
        super(info);

        // Rejecting any other info class lets handlers cast getInfo() to ImageInfoAfpPageObject
        // without checking.
        if (!(info instanceof ImageInfoAfpPageObject)) {
            throw new IllegalArgumentException("unsupported image info class: " + info.getClass());
        }
    }

    @Override
    public ImageFlavor getFlavor() {
        return AFP_PAGE_OBJECT;
    }

    /** {@inheritDoc} */
    public boolean isCacheable() {
        // Reported as cacheable, which allows the image loader framework to keep the instance for
        // reuse.
        return true;
    }
}
