/*
 * Wraps the image info as a raw-flavored image. Because isCacheable returns false, the framework's
 * image cache does not keep it.
 */
package de.dorrevia.mtext.tonic.pli.loader;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

public class ImagePageLayoutImage extends AbstractImage {

    public ImagePageLayoutImage(ImageInfo info) {
        super(info);
    }

    @Override
    public ImageFlavor getFlavor() {
        return ImageInfoPageLayoutImage.FLAVOR;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

}
