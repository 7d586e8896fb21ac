/*
 * Loads a page layout image without reading any data, because the deserialized image already
 * travels inside the ImageInfoPageLayoutImage. loadImage only wraps that info in an
 * ImagePageLayoutImage of the raw flavor, and the converter later turns it into Graphics2D.
 */
package de.dorrevia.mtext.tonic.pli.loader;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoader;

public class ImageLoaderPageLayoutImage extends AbstractImageLoader {

    @Override
    public ImageFlavor getTargetFlavor() {
        return ImageInfoPageLayoutImage.FLAVOR;
    }

    @Override
    public Image loadImage(ImageInfo info, Map hints, ImageSessionContext context)
            throws ImageException, IOException {
        return new ImagePageLayoutImage(info);
    }

}
