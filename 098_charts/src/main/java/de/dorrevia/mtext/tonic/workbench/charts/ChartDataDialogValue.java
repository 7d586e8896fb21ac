/*
 * An immutable bundle of a content element, a chart type and a data-series array. It carries chart
 * data into and out of the chart data editor.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.charts.ChartType;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.dom.ContentElement;

class ChartDataDialogValue
{
  private final ContentElement mElement;
  private final ChartType mChartType;
  private final DataSeries[] mData;

  ChartDataDialogValue(ContentElement element, ChartType chartType, DataSeries[] data)
  {
    mElement = element;
    mChartType = chartType;
    // The array reference is kept and returned as given, so later changes to the caller's array
    // show through getData.
    mData = data;
  }

  public ContentElement getElement()
  {
    return mElement;
  }
  
  ChartType getChartType()
  {
    return mChartType;
  }

  DataSeries[] getData()
  {
    return mData;
  }
}
