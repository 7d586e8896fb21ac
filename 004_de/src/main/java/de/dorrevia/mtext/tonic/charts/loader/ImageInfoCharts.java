/*
 * Describes a chart as image metadata: the chart object plus a size derived from its width and
 * height, under a private MIME type and raw flavor that the loader and converter match on.
 */
package de.dorrevia.mtext.tonic.charts.loader;

import de.dorrevia.mtext.tonic.charts.Chart;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.MimeEnabledImageFlavor;

public class ImageInfoCharts extends ImageInfo {
    public static final String MIME = "application/x-kw-tonic-charts";
    public static final ImageFlavor FLAVOR = new MimeEnabledImageFlavor(ImageFlavor.RAW, MIME);

    private final Chart mChart;

    public ImageInfoCharts(String originalUri, Chart chart) {
        super(originalUri, MIME);
        mChart = chart;
        ImageSize imageSize = new ImageSize();
        // Millipoint ==> sic !
        imageSize.setSizeInMillipoints(chart.getWidth().getMpt(), chart.getHeight().getMpt());
        // Nominal resolution used to compute the pixel size of the chart image.
        imageSize.setResolution(300.0);
        // Pixel size follows from the millipoint size at 300 dpi; for example, a chart 72000 mpt
        // (one inch) wide becomes 300 pixels.
        imageSize.calcPixelsFromSize();
        setSize(imageSize);
    }

    public Chart getChart() {
        return mChart;
    }
}
