package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.format.exception.FormatterException;

/**
 * The ColumnsBalancingManager class is basically responsible for the optimization of the available columns
 * space by avoiding the layout situation when the most of the container contents is crammed into
 * a first column and it only "spills" naturally to second column. Moreover the ColumnsBalancingManager
 * class tries to reach as much as possible coequality of columns by manipulation with height
 * of the container. See instance methods doc for explanation.
 *
 */
public class ColumnsBalancingManager {
	
	/**
	 * One slot per column. Each slot is written for the column preceding the active one, and slots
	 * never written stay 0.
	 */
	private final int[] mColumnBrokenLineHeight;
	private final ColumnMetrics mMetrics;
	private boolean mIsColumnsBalancing;

		// lower bound for the balanced height, taken from the first broken line height
	private int mContainerHeightThreshold;
	
	/**
	 * Constructs an instance of the class with a container metrics and a flag that will be used for interpretation
	 * result of all methods.
	 *
	 * @param metrics metrics data of a container having columns.
	 * @param isColumnsBalancing flag defining how all methods of this class should interpret
	 * a content distribution among columns and height of the one.
	 */
	public ColumnsBalancingManager(final ColumnMetrics metrics, final boolean isColumnsBalancing) {
		mMetrics = metrics;
		mIsColumnsBalancing = isColumnsBalancing;
		mColumnBrokenLineHeight = new int[mMetrics.getColumnCount()];
	}
	
	/**
	 * Calculates a new height of the metrics container with respect to what columns metrics considers as
	 * elements content height in them.
	 * @return the balanced height of the containing container
	 * @throws FormatterException if the area calculation overflows
	 */
	public int getBalancedContainerHeight() throws FormatterException {
		// -- Area calculations from all columns
		long totalArea = 0;
		// sum of the widths of all columns
		long totalAvailableContentWidth = 0;
		final int columnCount = mMetrics.getColumnCount();
		// Spreads the total content area over the summed column widths. For example, heights 3000
		// and 1000 with widths of 100000 each give 400000000 / 200000 = 2000.
		for (int index=0; index < columnCount; index++) {
			// height of a column content
			final long columnHeight = mMetrics.getRealContentSize(index);
			// width of a single column without gaps and rules
			final int columnWidth = mMetrics.getColumnWidth(index);
			// add area of the current column
			totalArea += (columnHeight*columnWidth);
			// accumulate available columns width
			totalAvailableContentWidth += columnWidth;
			// if overflow occurred
			if (totalArea < 0) {
				throwBalancedContainerHeightCalculationExc();
			}
		}
		int balancedContainerHeightSuggestion = (int)Math.round(totalArea * 1.0d/totalAvailableContentWidth);
		// if suggested container height is less then a threshold
		if (balancedContainerHeightSuggestion < mContainerHeightThreshold)
			balancedContainerHeightSuggestion = mContainerHeightThreshold;
		return balancedContainerHeightSuggestion;
	}
	
	private void throwBalancedContainerHeightCalculationExc() throws FormatterException {
		final String details = "ColumnMetrics details: " + mMetrics.toString();
		throw new FormatterException("RebalancedContainerHeight result is negative. Arithmetic overflow or "
				+ "metrics inconsistency occured. " + details);
	}
	
	/**
	 * Checks if columns metrics has to be rebalanced with respect to sizes of columns content
	 * and a column gap.
	 * 
	 * @return <code>true</code> if rebalancing required, <code>false</code> otherwise.
	 */
	public boolean isRebalanceRequired() {
		// At least two columns from the first automatic column onwards are needed for balancing to
		// make sense.
		if (mMetrics.getColumnCount() > mMetrics.getFirstAutomaticColumn() + 1) {
			// difference between the largest and the smallest column content
			final int sortedContentSizeDelta = mMetrics.getColumnContentDelta();
			// maximum content line height
			final int maxLineHeight = getMaxColumnBrokenLineSize();
			// true if the content size is distributed unevenly and resulting column gap
			// is at least as high as the maximum line height. False otherwise.
			final boolean significantDeltaDetected = sortedContentSizeDelta > 0 &&
					(sortedContentSizeDelta / mMetrics.getColumnCount()) >= maxLineHeight; 
			if (significantDeltaDetected ||
					mMetrics.isColumnsDisproportion()) {
				// then the columns has to be balanced
				return true;
			}
			else
				return false;
		}
		return false;
	}
	
	/**
	 * Returns the largest broken line height recorded for any column.
	 */
	private int getMaxColumnBrokenLineSize() {
		// If no column has recorded a height, every slot is 0 and the result is 0.
		int result = Integer.MIN_VALUE;
		for (final int size : mColumnBrokenLineHeight) {
			if (size > result)
				result = size;
		}
		return result;
	}
	
	public int getFirstColumnBrokenLineSize() {
		return mColumnBrokenLineHeight[0];
	}
	
	/**
	 * Sets a value of a recently broken over content descriptor line to a slot related to the column
	 * preceding the active column.
	 */
	public void setColumnBrokenLineSize(final int brokenLineHeight) {
		// Must be called after switching to the next column. On column 0 the index would be -1 and
		// the array access would throw.
		int columnIndex = mMetrics.getActiveColumnIndex() - 1;
		mColumnBrokenLineHeight[columnIndex] = brokenLineHeight;
		// Only the first non-zero height sets the threshold. A recorded 0 leaves it open for the
		// next call.
		if (mContainerHeightThreshold == 0)
			mContainerHeightThreshold = brokenLineHeight;
	}
	
	/**
	 * Returns a state flag indicating if a container having columns is currently balancing its height.
	 * @return <code>true</code> when balancing columns, <code>false</code> otherwise.
	 */
	public boolean isColumnsBalancing() {
		return mIsColumnsBalancing;
	}
	
	/**
	 * Sets a "columns balancing" state flag.
	 */
	public void setIsColumnsBalancing(final boolean isColumnsBalancing) {
		mIsColumnsBalancing = isColumnsBalancing;
	}
	
}
