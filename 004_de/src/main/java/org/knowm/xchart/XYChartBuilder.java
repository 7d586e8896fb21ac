/*
 * Fluent builder for an XYChart: the axis titles start empty, the setters return this for
 * chaining, and build passes the builder to the XYChart constructor.
 */
package org.knowm.xchart;

import org.knowm.xchart.internal.ChartBuilder;

/** Builds XY Plot Charts */
public class XYChartBuilder extends ChartBuilder<XYChartBuilder, XYChart> {

  String xAxisTitle = "";
  String yAxisTitle = "";

  public XYChartBuilder xAxisTitle(String newXAxisTitle) {
    this.xAxisTitle = newXAxisTitle;
    return this;
  }

  public XYChartBuilder yAxisTitle(String newYAxisTitle) {
    this.yAxisTitle = newYAxisTitle;
    return this;
  }

  @Override
  public XYChart build() {

    return new XYChart(this);
  }
}
