/*
 * Registers ImageLoaderBarcode4J for the Barcode4J barcode MIME type and flavor, and reports
 * itself available only when the Barcode4J generator class can be loaded.
 */
package de.dorrevia.mtext.format.extensions.barcode;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

/**
 * Factory for loading barcode data for the barcode4j library. It is only available if barcode4j is on the classpath.
 */
public class ImageLoaderFactoryBarcode4J extends AbstractImageLoaderFactory {

    private static final String[] MIME_TYPES = new String[] {
            ImagePreloaderBarcode.MIME_TYPE_BARCODE4J };

    private static final ImageFlavor[] IMAGE_FLAVORS = new ImageFlavor[] {
            ImageBarcode4J.BARCODE_BARCODE4J_IMAGE_FLAVOR };

    /**
     * The MIME type is ignored; the single Barcode4J flavor is offered for every request.
     */
    public ImageFlavor[] getSupportedFlavors(String mime) {
        return IMAGE_FLAVORS;
    }

    public String[] getSupportedMIMETypes() {
        return MIME_TYPES;
    }

    /**
     * Any Throwable from loading, such as ClassNotFoundException or a linkage error, means
     * unavailable; Class.forName never returns null, so reaching the return yields true.
     */
    public boolean isAvailable() {
        try {
            Class clazz = Class.forName("org.krysalis.barcode4j.BarcodeGenerator");
            return clazz != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public ImageLoader newImageLoader(ImageFlavor targetFlavor) {
        return new ImageLoaderBarcode4J();
    }

}
