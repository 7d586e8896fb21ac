/*
 * Loads an AFP image by returning the ImageAFP that the ImageInfo already holds as its original
 * image; nothing is read from a stream. Both the MIME type and the held object are checked, and a
 * mismatch in either raises IllegalArgumentException.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoader;

public class ImageLoaderAFP extends AbstractImageLoader
    {
    @Override
    public
    ImageFlavor getTargetFlavor()
        {
        return ImageAFP.IMAGE_FLAVOR_AFP;
        }

    @Override
    public
    Image loadImage(ImageInfo pInfo, Map pHints, ImageSessionContext pSession)
            throws ImageException, IOException
        {
        if (!ImageAFP.MIME_TYPE_AFP.equals(pInfo.getMimeType()))
            {
            throw new IllegalArgumentException("ImageInfo's MIME type must be " + ImageAFP.MIME_TYPE_AFP);
            }

        Image image = pInfo.getOriginalImage();
        // instanceof is also false for null, so an ImageInfo with no original image is rejected
        // here.
        if (! (image instanceof ImageAFP))
            {
            throw new IllegalArgumentException("ImageInfo should contain an AFP document");
            }
        return image;
        }
    }
