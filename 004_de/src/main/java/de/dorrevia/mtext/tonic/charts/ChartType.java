package de.dorrevia.mtext.tonic.charts;

/**
 * Type of a chart.
 */
public enum ChartType
{
  /**
   * XY is the type a new Chart starts with.
   */
  XY,
  AREA,
  PIE,
  DONUT,
  BAR;
}
