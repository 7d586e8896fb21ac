/*
 * Converts a chart image in the raw chart flavor into a Graphics2D image by handing the Chart from
 * its ImageInfoCharts to a painter built by a fixed chart engine. When the image context is FOP's,
 * bitmap font info is passed along; otherwise the painter gets null font info.
 */
package de.dorrevia.mtext.tonic.charts.loader;

import de.dorrevia.mtext.tonic.charts.Chart;

import java.io.IOException;
import java.util.Map;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.FOPImageContext;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageConverter;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;

public class ImageConverterChartsG2D extends AbstractImageConverter {
    private static final ChartEngine ENGINE = ChartEngine.XCHART;

    public Image convert(Image src, Map hints) throws ImageException, IOException {
        checkSourceFlavor(src);
        // The cast assumes the source was described by an ImageInfoCharts; any other info type
        // throws ClassCastException.
        ImageInfoCharts info = (ImageInfoCharts)src.getInfo();
        Chart chart = info.getChart();
        FontInfo fontInfo = null;
        // The hints must contain the image manager; without that entry the next line throws a
        // NullPointerException.
        ImageManager manager = (ImageManager)hints.get(ImageProcessingHints.IMAGE_MANAGER);
        ImageContext context = manager.getImageContext();
        if (context instanceof FOPImageContext) {
            FOPImageContext fopImageContext = (FOPImageContext) context;
            fontInfo = fopImageContext.getCompleteBitmapFontInfo();
        }

        return new ImageGraphics2D(info, ENGINE.createPainter(chart.getChartType(), fontInfo, chart));
    }

    public ImageFlavor getTargetFlavor() {
        return ImageFlavor.GRAPHICS2D;
    }

    public ImageFlavor getSourceFlavor() {
        return ImageInfoCharts.FLAVOR;
    }
}
