package de.dorrevia.mtext.format.extensions.barcode;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoader;

/**
 * Generates a BARCODE_BARCODE4J image from an ImageInfo object whose custom
 * objects carry the barcode data.
 */
public class ImageLoaderBarcode4J extends AbstractImageLoader
{
    @Override
    public ImageFlavor getTargetFlavor()
    {
        return ImageBarcode4J.BARCODE_BARCODE4J_IMAGE_FLAVOR;
    }

    /**
     * No I/O happens here. The image only wraps the ImageInfo whose custom objects
     * ImagePreloaderBarcode filled; hints and session are not used.
     */
    @Override
    public Image loadImage(ImageInfo imageInfo, Map hints, ImageSessionContext session)
            throws ImageException, IOException
    {
        // No normal file handling. The image is passed using a custom object image info.
        return new ImageBarcode4J(imageInfo);
    }

}
