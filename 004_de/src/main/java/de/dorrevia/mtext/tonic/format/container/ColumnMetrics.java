/*
 * Tracks the content height of each column of a multi-column container while layout fills the
 * columns one after another, and takes widths, gaps and rules from the columns definition. Layout
 * adds sizes to the active column and moves on with useNextColumn. The disproportion and delta
 * checks scan from the first automatic column to the last. Heights of removed elements are kept
 * apart, so getRealContentSize can subtract them from the recorded size.
 */
package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;

import java.util.Arrays;

/**
 * Metrics settings and processing for a container having multiple columns.
 */
public class ColumnMetrics {
	
	private final int mColumnCount;
	private final int[] mColumnContentSize;
	private final int[] mColumnSpaceAfter;
	/**
	 * Created on the first decrementRealColumnHeight call; while it is null, real content sizes
	 * equal the recorded sizes.
	 */
	private int[] mRemovedContentSize;
	private int mActiveColumnIndex;
	private final ColumnsDefinition mColumnsDefinition;
	/**
	 * Start index for isColumnsDisproportion and getColumnContentDelta; it stays 0 until set.
	 */
	private int mFirstAutomaticColumn;
	
	public ColumnMetrics(final ColumnMetrics pattern) {
		// Only the definition is shared, so the copy starts with zero sizes and the first column
		// active.
		this(pattern.mColumnsDefinition);
	}
	
	public ColumnMetrics(final ColumnsDefinition columnsDefinition) {
		mColumnsDefinition = columnsDefinition;
		mColumnCount = mColumnsDefinition.getColumnsCount();
		mColumnContentSize = new int[mColumnCount];
		mColumnSpaceAfter = new int[mColumnCount];
		mActiveColumnIndex = 0;
	}
	
	public boolean useNextColumn() {
		// Never moves past the last column; returns false and leaves the index unchanged when
		// already there.
		if (canUseNextColumn()) {
			mActiveColumnIndex++;
			return true;
		}
		else
			return false;
	}
	
	public boolean canUseNextColumn() {
		if (mActiveColumnIndex + 1 < mColumnCount)
			return true;
		else
			return false;
	}

	public int getColumnWidth() {
		return getColumnWidth(mActiveColumnIndex);
	}
	
	public int getColumnWidth(final int columnIndex) {
		return getColumn(columnIndex).getWidth().getMpt();
	}

	/**
	 * Adds width, gap and rule width for every column before the active one; a missing gap counts
	 * as 0. E.g. active index 2, widths 100000, gaps 5000, no rules gives 210000.
	 */
	public int getColumnXPositionOffset() {
		int result = 0;
		for (int i=0; i<mActiveColumnIndex; i++) {
			final ColumnDefinition column = getColumn(i);
			result += column.getWidth().getMpt();
			result += FormatterUtils.getUnitMptValue(column.getGap(), 0);
			if (column.getRule() != null)
				result += column.getRule().getWidth().getMpt();
		}
		return result;
	}
	
	public ColumnDefinition getColumn(final int columnIndex) {
		return mColumnsDefinition.getColumn(columnIndex);
	}
	
	public void addContentSize(final int contentSize) {
		mColumnContentSize[mActiveColumnIndex] += contentSize;
	}
	
	public void setColumnContentSize(final int columnIndex, final int contentSize) {
		mColumnContentSize[columnIndex] = contentSize;
	}
	
	public void setActiveColumnSpaceAfter(final int contentSize) {
		mColumnSpaceAfter[mActiveColumnIndex] = contentSize;
	}
	
	public int getColumnSpaceAfter(final int columnIndex) {
		return mColumnSpaceAfter[columnIndex];
	}
	
	public void setFirstAutomaticColumn(final int columnIndex) {
		mFirstAutomaticColumn = columnIndex;
	}
	
	public int getFirstAutomaticColumn() {
		return mFirstAutomaticColumn;
	}
	
	public int getContentSize() {
		return mColumnContentSize[mActiveColumnIndex];
	}
	
	public int getContentSize(final int columnIndex) {
		return mColumnContentSize[columnIndex];
	}
	
	public int getMaxContentSize() {
		// Returns Integer.MIN_VALUE when there are no columns.
		int result = Integer.MIN_VALUE;
		for (int i=0; i<mColumnCount; i++) {
			if (result < mColumnContentSize[i])
				result = mColumnContentSize[i];
		}
		return result;
	}
	
	public int getColumnCount() {
		return mColumnCount;
	}
	
	public int getActiveColumnIndex() {
		return mActiveColumnIndex;
	}
	
	public int getLastColumnIndex() {
		return mColumnCount - 1;
	}
	
	public boolean isColumnsDisproportion() {
		int localMax = Integer.MIN_VALUE;
		// True when a column is taller than the largest positive size before it. E.g. sizes 300,
		// 500 give true at 500, while 0, 500 give false because the earlier maximum is 0.
		for (int i = mFirstAutomaticColumn; i < mColumnContentSize.length; i++) {
			final int columnSize = mColumnContentSize[i];
			// check if local maximum was just passed and is greater than 0
			if (localMax < columnSize && localMax > 0)
				return true;
			localMax = Math.max(localMax, columnSize);
		}
		return false;
	}
	
	/**
	 * Returns the delta between the largest and the smallest column content,
	 * starting at the first automatic column.
	 */
	public int getColumnContentDelta() {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i = mFirstAutomaticColumn; i < mColumnContentSize.length; i++) {
			final int columnSize = mColumnContentSize[i];
			if (columnSize < min)
				min = columnSize;
			if (columnSize > max)
				max = columnSize;
		}
		return max-min;
	}
	
	@Override
	public String toString() {
		return "ColumnMetrics [mColumnCount=" + mColumnCount + ", mColumnContentSize="
				+ Arrays.toString(mColumnContentSize) + ", mActiveColumnIndex=" + mActiveColumnIndex
				+ "]";
	}
	
	/**
	 * Adds to any height already removed from that column.
	 */
	public void decrementRealColumnHeight(final int columnIndex, final int columnHeight) {
		if (mRemovedContentSize == null)
			mRemovedContentSize = new int[mColumnCount];
		mRemovedContentSize[columnIndex] += columnHeight;
	}
	
	/**
	 * Returns the content size of the given column respecting removed elements.
	 */
	public int getRealContentSize(final int columnIndex) {
		final int result = getContentSize(columnIndex);
		// E.g. a recorded 800 with 200 removed gives 600.
		return mRemovedContentSize == null ? result : result - mRemovedContentSize[columnIndex];
	}
	
}
