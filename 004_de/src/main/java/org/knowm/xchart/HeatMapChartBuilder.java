/*
 * Fluent builder for a HeatMapChart: the setters store the axis titles, which start empty, and
 * return this, and build passes the builder to the HeatMapChart constructor.
 */
package org.knowm.xchart;

import org.knowm.xchart.internal.ChartBuilder;

/**
 * Builds Heat Map Charts
 */
public class HeatMapChartBuilder extends ChartBuilder<HeatMapChartBuilder, HeatMapChart> {

  String xAxisTitle = "";
  String yAxisTitle = "";

  public HeatMapChartBuilder xAxisTitle(String newXAxisTitle) {
    this.xAxisTitle = newXAxisTitle;
    return this;
  }

  public HeatMapChartBuilder yAxisTitle(String newYAxisTitle) {
    this.yAxisTitle = newYAxisTitle;
    return this;
  }

  @Override
  public HeatMapChart build() {

    return new HeatMapChart(this);
  }
}
