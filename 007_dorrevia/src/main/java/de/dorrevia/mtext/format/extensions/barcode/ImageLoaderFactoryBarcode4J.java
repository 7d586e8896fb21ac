package de.dorrevia.mtext.format.extensions.barcode;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

/**
 * Factory for ImageLoaderBarcode4J objects.
 */
public class ImageLoaderFactoryBarcode4J extends AbstractImageLoaderFactory
{
    /** All MIME types supported by this ImageLoaderFactoryBarcode4J class. */
    private static final String[] MIME_TYPES =
    {
        // "MIME type" for Barcode images using Barcode4J engine.
        ImagePreloaderBarcode.MIME_TYPE_BARCODE4J,
    };

    /** All ImageFlavors supported by this ImageLoaderFactoryBarcode4J class. */
    private static final ImageFlavor[] IMAGE_FLAVORS =
    {
        ImageBarcode4J.BARCODE_BARCODE4J_IMAGE_FLAVOR
    };

    /**
     * The same flavor list is returned for every MIME type; the argument is ignored.
     */
    public ImageFlavor[] getSupportedFlavors(String mime)
    {
        return IMAGE_FLAVORS;
    }

    public String[] getSupportedMIMETypes()
    {
        return MIME_TYPES;
    }

    public boolean isAvailable()
    {
        boolean valid = true;
        try
        {
            // This only probes whether Barcode4J is on the classpath. Any Throwable, such as a
            // linkage error, counts as unavailable. forName does not return null, so a normal
            // return means available.
            Class<?> clazz = Class.forName("org.krysalis.barcode4j.BarcodeGenerator");
            valid = (clazz != null);
        }
        catch (Throwable e)
        {
            valid = false;
        }
        return valid;
    }

    /**
     * The target flavor is ignored; every call returns a new loader.
     */
    public ImageLoader newImageLoader(ImageFlavor targetFlavor)
    {
        return new ImageLoaderBarcode4J();
    }
}
