/*
 * Rewrites the expression of one dynamic data row in a chart, using a DataRowInfo that pairs the
 * row with the data series that holds it. The row's setExpression yields a new row. The chart
 * replaces the row at the position found by locating the series in the chart and the row in that
 * series.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.DynamicDataRow;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

import java.util.ArrayList;

public class ExpressionChartDynamicDataRowInfo
		extends de.dorrevia.mtext.tonic.expression.ExpressionNonElementInfo<ExpressionChartDynamicDataRowInfo.DataRowInfo, Chart>
{
	/**
	 * Keeps the owning series with the row so that the row's position in the chart can be found
	 * when the update is built.
	 */
	public static class DataRowInfo
	{
		private DynamicDataRow mRow;
		private DataSeries mParentSeries;

		public DataRowInfo(DynamicDataRow row, DataSeries parentSeries)
		{
			mRow = row;
			mParentSeries = parentSeries;
		}

		public DynamicDataRow getRow()
		{
			return mRow;
		}

		public void setRow(DynamicDataRow row)
		{
			mRow = row;
		}

		public DataSeries getParentSeries()
		{
			return mParentSeries;
		}

		public void setParentSeries(DataSeries parentSeries)
		{
			mParentSeries = parentSeries;
		}
	}

	public ExpressionChartDynamicDataRowInfo(DataRowInfo rowInfo, Chart chart)
	{
		super(rowInfo, de.dorrevia.mtext.tonic.expression.ExpressionType.CHART_DYNAMIC_DATA_ROW_EXPRESSION, chart);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete)
	{
		Operation result = null;

		final DataRowInfo info = getInfoObject();
		final Chart chart = getElement();
		final DynamicDataRow row = info.getRow();
		final String expression = row.getExpression();

		// A null expression, or one without the prefix, yields null.
		if (expression != null && expression.contains(prefixToDelete))
		{
			final String newExpression = prepareNewExpression(prefixToDelete, expression);
			if (!newExpression.equals(expression))
			{
				// setExpression returns a new row and leaves the stored one as it is, so the old
				// row can still be found by indexOf below.
				final DynamicDataRow newRow = row.setExpression(newExpression);
				// Positions come from indexOf, which compares with equals; e.g. series index 1 and
				// row index 2 address the third row of the second series.
				final int dataSeriesI = ((ArrayList) chart.getDataSeries()).indexOf(info.getParentSeries());
				final int iRow = info.getParentSeries().indexOf(row);
				result = chart.setDataRow(dataSeriesI, iRow, newRow);
			}
		}

		return result;
	}
}
