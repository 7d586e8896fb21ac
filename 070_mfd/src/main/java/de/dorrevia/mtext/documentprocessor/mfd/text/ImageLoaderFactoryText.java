/*
 * Registers the text pseudo-image with the image loader framework. For the application/X-kw-text
 * MIME type it offers only the ImageText flavor, and it returns a new ImageLoaderText whatever
 * flavor is requested. The MIME type must match ImagePreloaderText.MIME_TYPE, because the
 * preloader tags image infos with that value.
 */
package de.dorrevia.mtext.documentprocessor.mfd.text;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

public class ImageLoaderFactoryText extends AbstractImageLoaderFactory {
    private static final String[] MIME_TYPES = new String[]{"application/X-kw-text"};

    private static final ImageFlavor[] FLAVORS = new ImageFlavor[]{ImageText.FLAVOR};

    public ImageLoaderFactoryText() {
    }

    public ImageFlavor[] getSupportedFlavors(String mime) {
        return FLAVORS;
    }

    public String[] getSupportedMIMETypes() {
        return MIME_TYPES;
    }

    public boolean isAvailable() {
        return true;
    }

    public ImageLoader newImageLoader(ImageFlavor targetFlavor) {
        return new ImageLoaderText();
    }
}
