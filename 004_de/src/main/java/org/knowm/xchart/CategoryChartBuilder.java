/*
 * Fluent builder for a CategoryChart: the x and y axis titles start empty, each setter returns
 * this for chaining, and build gives the builder to the CategoryChart constructor.
 */
package org.knowm.xchart;

import org.knowm.xchart.internal.ChartBuilder;

/**
 * Builds Category Charts
 */
public class CategoryChartBuilder extends ChartBuilder<CategoryChartBuilder, CategoryChart> {

  String xAxisTitle = "";
  String yAxisTitle = "";

  public CategoryChartBuilder xAxisTitle(String newXAxisTitle) {
    this.xAxisTitle = newXAxisTitle;
    return this;
  }

  public CategoryChartBuilder yAxisTitle(String newYAxisTitle) {
    this.yAxisTitle = newYAxisTitle;
    return this;
  }

  @Override
  public CategoryChart build() {

    return new CategoryChart(this);
  }
}
