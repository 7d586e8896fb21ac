/*
 * Builds an xchart category (bar) chart from the chart's data series and paints it. In each series
 * the first row supplies the category labels and the second row supplies the bar values. Series
 * with no rows are skipped, and a one-row series is counted for default naming but adds no bars.
 * Axis titles come from the first two-row series, and axis formats from the first series that
 * yields one. Common styling is applied after all series are added, and the chart is then painted
 * at the area's size.
 */
package de.dorrevia.mtext.tonic.charts.loader.xchart;

import de.dorrevia.mtext.tonic.charts.AbstractDataRow;
import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.loader.ValueLabel;
import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.charts.style.proptypes.Axis;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.fop.fonts.FontInfo;
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.style.CategoryStyler;

/**
 * Renders a simple bar chart.
 *
 */
public class BarChartPainter extends AbstractXChartPainter implements Graphics2DImagePainter {
    public BarChartPainter(FontInfo fontInfo, Chart chart) {
        super(fontInfo, chart);
    }

    @Override
    public void doPaint(Graphics2D g2d, Rectangle2D area, double yScale) throws IOException {
        // The area is the unscaled chart size set by paint, and the int casts truncate fractional
        // sizes.
        CategoryChart chart = new CategoryChart((int) area.getWidth(), (int) area.getHeight());
        CategoryStyler styler = chart.getStyler();

        int counter = 0;
        String xAxisName = null;
        String yAxisName = null;
        Axis showAllValues = mChart.getStyle().getAxisShowAllValues();
        // Custom Y tick labels are used only when the style asks for all values on Y or BOTH.
        boolean showYValues = showAllValues == Axis.Y || showAllValues == Axis.BOTH;
        // One map is shared by all series, so labels accumulate across series. A later series with
        // the same value replaces the earlier label.
        Map<Double, String> yLabelMap = new LinkedHashMap<>();
        for (DataSeries series : mChart.getDataSeries()) {
            Iterator<AbstractDataRow> it = series.getData().iterator();
            if (!it.hasNext()) {
                continue;
            }

            // The counter rises for every non-empty series, including one-row series that add no
            // bars, so default names can skip numbers.
            counter++;
            AbstractDataRow rowX = it.next();

            List<ValueLabel> xLabels = new ArrayList<>();
            List<ValueLabel> yLabels = new ArrayList<>();

            if (it.hasNext()) {
                AbstractDataRow rowY = it.next();

                // The X row is converted only to collect its labels. The Y row supplies the
                // numeric bar values and also collects its labels.
                convertValues(rowX, xLabels, false);
                double[] ydata = convertValues(rowY, yLabels, true);
                if (xAxisName == null) {
                    xAxisName = extractLocalizableValue(rowX.getName(), null);
                }
                if (yAxisName == null) {
                    yAxisName = extractLocalizableValue(rowY.getName(), null);
                }

                if (styler.getYAxisFormat() == null) {
                    styler.setYAxisFormat(extractFormat(rowY));
                }
                List<String> xList = new ArrayList<>();
                for(ValueLabel label : xLabels) {
                    xList.add(label.getLabel());
                }
                List<Double> yList = new ArrayList<>();
                for (double d : ydata) {
                    yList.add(d);
                }

                if (styler.getXAxisFormat() == null) {
                    styler.setXAxisFormat(extractFormat(rowX));
                }

                // An unnamed series gets "Series N", where N counts the non-empty series so far.
                // For example, an unnamed third non-empty series becomes "Series 3".
                chart.addSeries(extractLocalizableValue(series.getName(), "Series " + counter), xList, yList);

                if (showYValues && !yLabels.isEmpty()) {
                    for (ValueLabel l : yLabels) {
                        yLabelMap.put(l.getValue(), l.getLabel());
                    }
                    // The shared map is set again after each series, so the chart always holds
                    // every label collected so far.
                    chart.setCustomYAxisTickLabelsMap((Map) yLabelMap);
                }
            }
        }

        if (xAxisName != null) {
            chart.setXAxisTitle(xAxisName);
        }
        if (yAxisName != null) {
            chart.setYAxisTitle(yAxisName);
        }

        ChartStyle style = mChart.getStyle();

        // Styling runs after the series are added and the axis titles are set; it also sets the
        // chart title.
        setupCommonStylerAttributes(yScale, chart, styler, style);
        chart.paint(g2d, (int) area.getWidth(), (int) area.getHeight());
    }
}
