/*
 * Fluent builder for a BubbleChart: each axis-title setter stores its value and returns this for
 * chaining, and build passes the builder to the BubbleChart constructor.
 */
package org.knowm.xchart;

import org.knowm.xchart.internal.ChartBuilder;

/**
 * Builds Bubble Charts
 */
public class BubbleChartBuilder extends ChartBuilder<BubbleChartBuilder, BubbleChart> {

  String xAxisTitle = "";
  String yAxisTitle = "";

  public BubbleChartBuilder xAxisTitle(String newXAxisTitle) {
    this.xAxisTitle = newXAxisTitle;
    return this;
  }

  public BubbleChartBuilder yAxisTitle(String newYAxisTitle) {
    this.yAxisTitle = newYAxisTitle;
    return this;
  }

  @Override
  public BubbleChart build() {

    return new BubbleChart(this);
  }
}
