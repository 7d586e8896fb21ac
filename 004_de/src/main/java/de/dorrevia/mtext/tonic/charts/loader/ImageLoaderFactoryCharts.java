/*
 * Factory advertising one MIME type and one flavor for charts; it returns a new ImageLoaderCharts
 * for any requested flavor.
 */
package de.dorrevia.mtext.tonic.charts.loader;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

public class ImageLoaderFactoryCharts extends AbstractImageLoaderFactory {
    public String[] getSupportedMIMETypes() {
        return new String[] { ImageInfoCharts.MIME };
    }

    @Override
    public ImageFlavor[] getSupportedFlavors(String mime) {
        // Returns the same single flavor whatever the mime argument is.
        return new ImageFlavor[] { ImageInfoCharts.FLAVOR };
    }

    @Override
    public ImageLoader newImageLoader(ImageFlavor targetFlavor) {
        return new ImageLoaderCharts();
    }

    @Override
    public boolean isAvailable() {
        // Reports itself as always available, with no check of any external library.
        return true;
    }
}
