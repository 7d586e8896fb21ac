/*
 * Second step after preloading: it builds the image object from the ImageInfo that the preloader
 * filled in. The image reads the marking object back out of that info, so no data is read here.
 */
package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoader;

public class ImageLoaderOutputMarking extends AbstractImageLoader
{

    @Override
    public ImageFlavor getTargetFlavor()
    {
        return ImageOutputMarking.FLAVOR;
    }

    @Override
    public Image loadImage(ImageInfo info, Map hints, ImageSessionContext session) throws ImageException, IOException
    {
        // Expects info to carry the marking object under the preloader's key, because the image
        // constructor reads it from the custom objects.
        return new ImageOutputMarking(info);
    }
}
