/*
 * Selects the painter class for a chart type. XCHART is the only engine: it maps XY and AREA to
 * the XY painter, PIE and DONUT to the pie painter (differing only in the donut flag), and BAR to
 * the bar painter. Any other type raises ImageException.
 */
package de.dorrevia.mtext.tonic.charts.loader;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.ChartType;
import de.dorrevia.mtext.tonic.charts.loader.xchart.BarChartPainter;
import de.dorrevia.mtext.tonic.charts.loader.xchart.PieChartPainter;
import de.dorrevia.mtext.tonic.charts.loader.xchart.XYChartPainter;

import org.apache.fop.fonts.FontInfo;
import org.apache.xmlgraphics.image.loader.ImageException;

public enum ChartEngine
{
    //
    // Enumerated values
    //

    XCHART
            {
                @Override
                public AbstractChartPainter createPainter(ChartType type, FontInfo fontInfo, Chart chart)
                        throws ImageException
                {
                    // Every painter receives the same FontInfo and Chart, so font lookup and
                    // caching behave the same for all types.
                    switch (type)
                    {
                        case XY:
                        case AREA:
                            return new XYChartPainter(fontInfo, chart);

                        case PIE:
                            return new PieChartPainter(fontInfo, chart, false);

                        case DONUT:
                            return new PieChartPainter(fontInfo, chart, true);

                        case BAR:
                            return new BarChartPainter(fontInfo, chart);

                        default:
                            throw new ImageException("Unknown chart type " + type);
                    }
                }
            };

    //
    // Public Methods
    //

    public abstract AbstractChartPainter createPainter(ChartType type, FontInfo fontInfo, Chart chart)
            throws ImageException;
}
