/*
 * Builds an xchart pie or donut chart in which every value becomes one slice, and paints it. For
 * each non-empty series, a two-row series takes its slice labels from the first row and its values
 * from the second. A one-row series takes both labels and values from that single row. Slices from
 * every series go into the same chart, and the running index passed with each slice rises once per
 * non-empty series. After common styling, the annotation font and color are replaced with the
 * axis-tick settings, and the donut thickness is applied.
 */
package de.dorrevia.mtext.tonic.charts.loader.xchart;

import de.dorrevia.mtext.tonic.charts.AbstractDataRow;
import de.dorrevia.mtext.tonic.charts.AbstractStaticDataRow;
import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.loader.ValueLabel;
import de.dorrevia.mtext.tonic.charts.style.ChartStyle;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.fop.fonts.FontInfo;
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;
import org.knowm.xchart.PieChart;
import org.knowm.xchart.PieSeries;
import org.knowm.xchart.style.PieStyler;

/**
 * Renders a pie chart.
 *
 */
public class PieChartPainter extends AbstractXChartPainter implements Graphics2DImagePainter {
    /**
     * When true, every slice is drawn in donut style and the style's donut thickness is applied.
     */
    private final boolean mDonut;

    public PieChartPainter(FontInfo fontInfo, Chart chart, boolean donut) {
        super(fontInfo, chart);
        mDonut = donut;
    }

    @Override
    public void doPaint(Graphics2D g2d, Rectangle2D area, double yScale) throws IOException {
        PieChart chart = new PieChart((int) area.getWidth(), (int) area.getHeight());
        PieStyler styler = chart.getStyler();

        int index = 0;
        for (DataSeries data : mChart.getDataSeries()) {
            Iterator<AbstractDataRow> rows = data.getData().iterator();
            if (!rows.hasNext()) {
                continue;
            }
            // Rows are cast to AbstractStaticDataRow, so any other row type throws
            // ClassCastException, which paint turns into an IOException.
            AbstractStaticDataRow labels = (AbstractStaticDataRow) rows.next();
            AbstractStaticDataRow values;
            if (rows.hasNext()) {
                values = (AbstractStaticDataRow) rows.next();
            } else {
                // With a single row, that row serves as the values and labels is set to null. The
                // values conversion then collects the labels itself.
                values = labels;
                labels = null;
            }

            List<ValueLabel> labelList = new ArrayList<>();
            double[] doubleValues = convertValues(values, labels == null ? labelList : null, true);
            if (labels != null) {
                convertValues(labels, labelList, false);
            }

            // Value i is paired with label i, and every slice of this series receives the same
            // index.
            for (int i = 0; i < values.getLength(); i++) {
                PieSeries series = chart.addSeries(labelList.get(i).getLabel(), index, doubleValues[i]);
                if (mDonut) {
                    series.setChartPieSeriesRenderStyle(PieSeries.PieSeriesRenderStyle.Donut);
                }
            }
            index++;
        }

        ChartStyle style = mChart.getStyle();
        setupCommonStylerAttributes(yScale, chart, styler, style);
        // This runs after the common styling, which set the annotation color and font from the
        // default text settings. Without this order, the override would be lost.
        styler.setAnnotationsFontColor(convertColor(style.getAxisTicksTextColor(), styler.getAnnotationsFontColor()));
        String defaultFontFamily = getDefaultFontFamily(style);
        // The axis-tick font is built on top of the annotation font that the common styling set.
        Font annotFont = buildFont(defaultFontFamily, styler.getAnnotationsFont(), style.getAxisTicksFontFamily(),
            style.getAxisTicksFontStyle(), style.getAxisTicksFontSize(), yScale);
        styler.setAnnotationsFont(annotFont);

        if (mDonut) {
            final Integer donutThickness = style.getDonutThickness();
            if (donutThickness != null) {
                // The thickness is a percentage, so 40 becomes 0.4. Values outside 0–100 are
                // ignored and keep xchart's default thickness.
                double thickness = donutThickness / 100.0;
                if (thickness >= 0 && thickness <= 1.0) {
                    styler.setDonutThickness(thickness);
                }
            }
        }

        chart.paint(g2d, (int) area.getWidth(), (int) area.getHeight());
    }
}
