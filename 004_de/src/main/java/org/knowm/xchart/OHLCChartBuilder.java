/*
 * Fluent builder for an OHLCChart: the axis-title setters store values and return this for
 * chaining, and build hands the builder to the OHLCChart constructor.
 */
package org.knowm.xchart;

import org.knowm.xchart.internal.ChartBuilder;

/**
 * Builds OHLC Charts
 */
public class OHLCChartBuilder extends ChartBuilder<OHLCChartBuilder, OHLCChart> {

  String xAxisTitle = "";
  String yAxisTitle = "";

  public OHLCChartBuilder xAxisTitle(String newXAxisTitle) {
    this.xAxisTitle = newXAxisTitle;
    return this;
  }

  public OHLCChartBuilder yAxisTitle(String newYAxisTitle) {
    this.yAxisTitle = newYAxisTitle;
    return this;
  }

  @Override
  public OHLCChart build() {

    return new OHLCChart(this);
  }
}
