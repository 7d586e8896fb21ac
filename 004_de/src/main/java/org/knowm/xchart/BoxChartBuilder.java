/*
 * Fluent builder for a BoxChart: the axis-title setters store values in fields and return this for
 * chaining, and build hands the builder to the BoxChart constructor.
 */
package org.knowm.xchart;

import org.knowm.xchart.internal.ChartBuilder;

/**
 * Builds Box Plot Charts
 */
public class BoxChartBuilder extends ChartBuilder<BoxChartBuilder, BoxChart> {

  String xAxisTitle = "";
  String yAxisTitle = "";

  public BoxChartBuilder xAxisTitle(String axAxisTitle) {
    this.xAxisTitle = axAxisTitle;
    return this;
  }

  public BoxChartBuilder yAxisTitle(String ayAxisTitle) {
    this.yAxisTitle = ayAxisTitle;
    return this;
  }

  @Override
  public BoxChart build() {

    return new BoxChart(this);
  }
}
