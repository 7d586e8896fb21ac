/*
 * The second stage of loading a text pseudo-image does no I/O. It wraps the already preloaded
 * ImageInfo in an ImageText, which takes the TextObj from the info's custom objects, and it leaves
 * the hints and the session unused.
 */
package de.dorrevia.mtext.documentprocessor.mfd.text;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoader;

public class ImageLoaderText extends AbstractImageLoader {
    public ImageLoaderText() {
    }

    public ImageFlavor getTargetFlavor() {
        return ImageText.FLAVOR;
    }

    public Image loadImage(ImageInfo info, Map hints, ImageSessionContext session) throws ImageException, IOException {
        return new ImageText(info);
    }
}
