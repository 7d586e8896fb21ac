/*
 * Renders the chart model as an XChart XY chart, or an area chart, onto a Graphics2D region.
 * doPaint builds a fresh XYChart sized to the region and walks the data series. In each series the
 * first row gives the x values and the second row the y values; a series with a single row gives
 * only y values. Axis titles and axis formats are taken from the first series that provides them.
 * Tick label maps build up across all series, and the shared chart style is applied just before
 * painting.
 */
package de.dorrevia.mtext.tonic.charts.loader.xchart;

import de.dorrevia.mtext.tonic.charts.AbstractDataRow;
import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.ChartType;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.StringDataRow;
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
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.style.XYStyler;

public class XYChartPainter extends AbstractXChartPainter implements Graphics2DImagePainter {

	public XYChartPainter(FontInfo fontInfo, Chart chart) {
		super(fontInfo, chart);
	}

	@Override
	public void doPaint(Graphics2D g2d, Rectangle2D area, double yScale) throws IOException {
		// Width and height are truncated to int, and the same truncated size is used again when
		// painting at the end.
		org.knowm.xchart.XYChart chart = new XYChart((int) area.getWidth(), (int) area.getHeight());

		XYStyler styler = chart.getStyler();
		// Only AREA changes the render style; every other chart type keeps the XChart default.
		if (mChart.getChartType() == ChartType.AREA) {
			styler.setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Area);
		}
		// Counts only non-empty series, so the fallback name "Series 2" goes to the second series
		// that has data, not to the second entry in the list.
		int counter = 0;
		String xAxisName = null, yAxisName = null;
		// These maps are shared by all series, so each series adds labels to those already
		// present. A later label for the same value replaces the earlier one, and insertion order
		// is kept.
		Map<Double, String> xLabelMap = new LinkedHashMap<>();
		Map<Double, String> yLabelMap = new LinkedHashMap<>();
		Axis showAllValues = mChart.getStyle().getAxisShowAllValues();
		boolean showXValues = showAllValues == Axis.X || showAllValues == Axis.BOTH;
		boolean showYValues = showAllValues == Axis.Y || showAllValues == Axis.BOTH;

		for (DataSeries series : mChart.getDataSeries()) {
			Iterator<AbstractDataRow> it = series.getData().iterator();
			// A series with no rows adds nothing to the chart and does not advance counter.
			if (!it.hasNext()) continue;
			counter++;
			AbstractDataRow rowX = it.next();
			AbstractDataRow rowY;
			double[] xdata = null;
			List<ValueLabel> xLabels = new ArrayList<>();
			List<ValueLabel> yLabels = new ArrayList<>();

			double[] ydata;
			// With two or more rows, only the first two are read; the iterator is never advanced
			// past the second row.
			if (it.hasNext()) {
				rowY = it.next();
				xdata = convertValues(rowX, xLabels, false);
				ydata = convertValues(rowY, yLabels, true);
				if (xAxisName == null) {
					xAxisName = extractLocalizableValue(rowX.getName(), null);
				}
				if (yAxisName == null) {
					yAxisName = extractLocalizableValue(rowY.getName(), null);
				}
			} else {
				// a single row holds the y values only
				rowY = rowX;
				// With rowX null, xdata stays null for addSeries, and the x format and x label
				// branches below are skipped.
				rowX = null;
				ydata = convertValues(rowY, yLabels, true);
				if (yAxisName == null) {
					yAxisName = rowY.getName().getValue();
				}
			}
			// The axis format is set only while it is still null, so the first series that reaches
			// here decides it for the whole chart.
			if (rowY != null && styler.getYAxisFormat() == null) {
				styler.setYAxisFormat(extractFormat(rowY));
			}
			if (rowX != null && styler.getXAxisFormat() == null) {
				styler.setXAxisFormat(extractFormat(rowX));
			}

			chart.addSeries(extractLocalizableValue(series.getName(), "Series " + counter), xdata, ydata);

			// Labels produced by convertValues take priority. Otherwise, for string rows, each x
			// value is paired with the string at the same index; for example, if xdata[0] is 1.0
			// and strings[0] is "Jan", tick 1.0 shows "Jan". This loop expects xdata to be at
			// least as long as strings.
			if (showXValues) {
				if (!xLabels.isEmpty()) {
					for (ValueLabel l : xLabels) {
						xLabelMap.put(l.getValue(), l.getLabel());
					}
					// The same map object is passed on every call, so it carries the labels of all
					// series handled so far.
					chart.setCustomXAxisTickLabelsMap((Map) xLabelMap);
				} else if (rowX instanceof StringDataRow && xdata != null) {
					String[] strings = ((StringDataRow) rowX).getData();
					for (int i = 0; i < strings.length; i++) {
						xLabelMap.put(xdata[i], strings[i]);
					}
					chart.setCustomXAxisTickLabelsMap((Map) xLabelMap);
				}
			}
			// The y axis only receives labels that come back from convertValues, unlike the x
			// axis, which also falls back to string rows.
			if (showYValues && !yLabels.isEmpty()) {
				for (ValueLabel l : yLabels) {
					yLabelMap.put(l.getValue(), l.getLabel());
				}
				chart.setCustomYAxisTickLabelsMap((Map) yLabelMap);
			}
		}
		// A title is set only when some series supplied one; otherwise the XChart default remains.
		if (xAxisName != null) {
			chart.setXAxisTitle(xAxisName);
		}
		if (yAxisName != null) {
			chart.setYAxisTitle(yAxisName);
		}

		ChartStyle style = mChart.getStyle();
		// Styling is applied after all series have been added and before painting.
		setupCommonStylerAttributes(yScale, chart, styler, style);

		chart.paint(g2d, (int) area.getWidth(), (int) area.getHeight());
	}

}
