/*
 * Loader for the chart MIME type that reads nothing: it wraps the already-built ImageInfo in an
 * ImageCharts and ignores hints and session.
 */
package de.dorrevia.mtext.tonic.charts.loader;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoader;

public class ImageLoaderCharts extends AbstractImageLoader {
    @Override
    public Image loadImage(ImageInfo info, Map hints, ImageSessionContext session)
            throws ImageException, IOException {
        // The info is expected to be an ImageInfoCharts, since the converter later casts it back.
        return new ImageCharts(info);
    }

    @Override
    public ImageFlavor getTargetFlavor() {
        return ImageInfoCharts.FLAVOR;
    }
}
