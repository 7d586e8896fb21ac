/*
 * Registers the output-marking loader with the image loading framework for the preloader's MIME
 * type. Each request gets a new loader, which produces images of the output-marking flavor.
 */
package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

public class ImageLoaderFactoryOutputMarking extends AbstractImageLoaderFactory
{
    private static final String[] MIME_TYPES = new String[]{ImagePreloaderOutputMarking.MIME_TYPE};
    private static final ImageFlavor[] FLAVORS = new ImageFlavor[]{ImageOutputMarking.FLAVOR};

    @Override
    public ImageFlavor[] getSupportedFlavors(String mime)
    {
        // The same flavor is returned whatever MIME type is passed in, because this factory
        // handles only one.
        return FLAVORS;
    }

    @Override
    public String[] getSupportedMIMETypes()
    {
        return MIME_TYPES;
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public ImageLoader newImageLoader(ImageFlavor targetFlavor)
    {
        // The requested target flavor is ignored, since the loader can only produce the
        // output-marking flavor.
        return new ImageLoaderOutputMarking();
    }
}
