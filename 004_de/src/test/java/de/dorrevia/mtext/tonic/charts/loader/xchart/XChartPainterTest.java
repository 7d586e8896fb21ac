/*
 * Builds chart XML with four plot colors (red, green, blue, black) and any number of identical
 * two-label data series. It reads the XML through the content handler and paints it with the
 * painter the XChart engine picks for the chart type. It then counts pixels of an exact color. The
 * bar test checks the painter class and that red bars appear. The pie test checks that two series
 * form a ring in the ratio of their radii instead of one shared pie.
 */
package de.dorrevia.mtext.tonic.charts.loader.xchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.loader.AbstractChartPainter;
import de.dorrevia.mtext.tonic.charts.loader.ChartEngine;
import de.dorrevia.mtext.tonic.charts.loader.ChartsContentHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A chart read from its intermediate-format XML is painted by the painter that the chart engine
 * picks for its type (on the modified XChart build).
 */
class XChartPainterTest {

    /**
     * %s is the series name. Each series has a string row of months Jan and Feb and a number row
     * with values 3 and 5, so every series carries the same labels.
     */
    private static final String SERIES = "<DataSeries name=\"%s\"><StringDataRow name=\"Month\"><Labels><String>Jan</String>"
            + "<String>Feb</String></Labels><String>Jan</String><String>Feb</String></StringDataRow><NumberDataRow name=\"Sales\">"
            + "<Labels><String>3</String><String>5</String></Labels><Double>3</Double><Double>5</Double></NumberDataRow></DataSeries>";

    /**
     * Returns null if the handler never reported a built chart.
     */
    private static Chart read(String type, int seriesCount) throws Exception {
        StringBuilder xml = new StringBuilder("<Chart xmlns=\"urn:dorrevia:mtext:tonic:charts\" width=\"4inch\" height=\"2inch\""
                + " chartType=\"" + type + "\" name=\"Sales\"><Style><PlotColors><PlotColor>rgb(255,0,0)</PlotColor>"
                + "<PlotColor>rgb(0,255,0)</PlotColor><PlotColor>rgb(0,0,255)</PlotColor><PlotColor>rgb(0,0,0)</PlotColor>"
                + "</PlotColors></Style>");
        for (int i = 0; i < seriesCount; i++) {
            xml.append(String.format(SERIES, "Year " + i));
        }
        ChartsContentHandler handler = new ChartsContentHandler();
        Object[] built = new Object[1];
        handler.setObjectBuiltListener(object -> built[0] = object);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml.append("</Chart>").toString())));
        return (Chart) built[0];
    }

    /** Paints the chart at its own size (4in x 2in = 288 x 144 pt) on white. */
    private static BufferedImage paint(Chart chart) throws Exception {
        AbstractChartPainter painter = ChartEngine.XCHART.createPainter(chart.getChartType(), null, chart);
        BufferedImage image = new BufferedImage(288, 144, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = image.createGraphics();
        // A TYPE_INT_RGB image starts all black, which is the fourth plot color, so it is filled
        // white first.
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, 288, 144);
        painter.paint(g2d, new Rectangle2D.Double(0, 0, 288, 144));
        g2d.dispose();
        return image;
    }

    /**
     * Matches the exact RGB value, so anti-aliased edge pixels blended with other colors are not
     * counted; the counts are lower bounds of each colored area.
     */
    private static int count(BufferedImage image, Color color) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                n += image.getRGB(x, y) == color.getRGB() ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void barChartPaintsBarsInTheFirstPlotColor() throws Exception {
        Chart chart = read("bar", 1);
        assertEquals(BarChartPainter.class, ChartEngine.XCHART.createPainter(chart.getChartType(), null, chart).getClass());

        // With one series, the bars use the first plot color, red; 500 pixels is a threshold well
        // above stray legend pixels.
        assertTrue(count(paint(chart), Color.RED) > 500);
    }

    @Test
    void pieWithTwoDataSeriesOfTheSameLabelsPaintsTwoRings() throws Exception {
        BufferedImage image = paint(read("pie", 2));

        // the first data series is the outer ring (3/4 of the disk), the second the inner half
        // radius (1/4): their first slices (red, blue) cover 3:1 (with the legend boxes about 2.4:1),
        // in one pie 1:1
        int outer = count(image, Color.RED);
        int inner = count(image, Color.BLUE);
        // Requiring more than 200 blue pixels proves the inner ring is drawn. The ratio bound of
        // 1.5 lies between the 1:1 of a single pie and the roughly 2.4:1 measured with legend
        // boxes. The failure message shows both counts.
        assertTrue(inner > 200 && outer > 1.5 * inner, outer + " : " + inner);
    }
}
