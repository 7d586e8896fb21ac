/*
 * Flavor-tagged image wrapper holding only the chart's ImageInfo; the chart itself travels inside
 * that info.
 */
package de.dorrevia.mtext.tonic.charts.loader;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

public class ImageCharts extends AbstractImage {
    public ImageCharts(ImageInfo info) {
        super(info);
    }

    @Override
    public ImageFlavor getFlavor() {
        return ImageInfoCharts.FLAVOR;
    }

    /** {@inheritDoc} */
    public boolean isCacheable() {
        // Excluded from the image cache, so each request loads afresh.
        return false;
    }
}
