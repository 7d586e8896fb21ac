/*
 * Registers barcode loading with the image pipeline under one private MIME type and one flavor. It
 * reports itself available only when the KWBar class can be loaded, so barcode loaders are offered
 * only if the library is present.
 */
package de.dorrevia.mtext.format.extensions.barcode;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

/**
 * ImageLoader factory for Barcode images.
 */
public class ImageLoaderFactoryBarcodeKWBar extends AbstractImageLoaderFactory {
    //Currently no real mime type is available for Barcode images.
    private static final String[] MIME_TYPES = { "application/x-kw-barcode-kwbar" };
    private static final ImageFlavor[] IMAGE_FLAVORS = { ImageBarcodeKWBar.BARCODE_KWBAR_IMAGE_FLAVOR };

    /**
     * The mime argument is ignored; the one KWBar flavor is reported for any type.
     */
    public ImageFlavor[] getSupportedFlavors(String mime) {
        return IMAGE_FLAVORS;
    }

    public String[] getSupportedMIMETypes() {
        return MIME_TYPES;
    }

    public boolean isAvailable() {
        // Check if KWBar library is present.
        try {
            // Class.forName also initializes the class. Any Throwable, including a linkage error
            // raised during that initialization, is caught below and makes the factory
            // unavailable.
            Class kwBar = Class.forName("de.dorrevia.barcode.KWBar");
            if ( kwBar == null ) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    /**
     * The flavor argument is not checked; a KWBar loader is returned for any request.
     */
    public ImageLoader newImageLoader(ImageFlavor flavor) {
        return new ImageLoaderBarcodeKWBar();
    }
}
