/*
 * Tracks, for one table, which columns are still covered by row-spanning cells and the formatters
 * of those cells. It also decides when such a cell's break forces a row break. Per-column counters
 * are set by registerRowspanCell(int, int) and counted down by finishRow at each row end.
 * processFinishedRow takes each finished row formatter, lowers every spanning formatter's
 * remaining span and keeps the last two rows in a ring buffer. It then prepares all spanning cells
 * for a break, or drops formatters whose span has ended. RowBreakManager reads isRequiredRowBreak
 * and the formatters found via loadRowspanCellFormatterByIndex.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfoRow;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RowspanCellsRegister {

	private static final int ROWS_STACK_AMOUNT = 2; // ring buffer of the last finished rows
	
	private final int mColumnsCount;
	/**
	 * Rows still covered per column; 0 means the column is free.
	 */
	private final int[] mRowspans;
	/**
	 * Created on first registration, sized by the column count and indexed by cell index.
	 */
	private PartialFormatterRowspanCell[] mRowspanFormatters;

	private final PartialFormatterRow[] mLastRows;
	private int mLastRowIndex;

	/**
	 * Set when a spanning cell that broke itself reaches its last covered row. Nothing here resets
	 * it.
	 */
	private boolean mIsRequiredRowBreak;
	/**
	 * Cell indices already handled by prepareCellsForBreak. Entries are only ever added, so each
	 * index is prepared at most once.
	 */
	private List<Integer> mBrokenCellIndices;

	public RowspanCellsRegister(int columnsAmount) {

		mColumnsCount = columnsAmount;
		mRowspans = new int[columnsAmount];
		mLastRows = new PartialFormatterRow[ROWS_STACK_AMOUNT];
	}

	/**
	 * Overwrites any earlier value. A column index of columnsAmount or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void registerRowspanCell(int columnIndex, int rowspanValue) {
		mRowspans[columnIndex] = rowspanValue;
	}

	/**
	 * Example: counters [2, 0, 1] become [1, 0, 0]; zeros stay zero.
	 */
	public void finishRow() { // has to be called at the table row end

		for (int i = 0; i < mRowspans.length; i++) {
			if (mRowspans[i] > 0) {
				mRowspans[i]--;
			}
		}
	}

	/**
	 * If any formatter reports a change when its remaining span is removed, the last row's content
	 * size is recomputed.
	 */
	public void finishTable() {

		if (mRowspanFormatters == null) {
			return;
		}

		boolean updateNeeded = false;
		for (PartialFormatterRowspanCell formatter : mRowspanFormatters) {
			if (formatter != null) {
				if (formatter.removeRemainingRowspan()) {
					updateNeeded = true;
				}
			}
		}

		if (updateNeeded) {
			applyContentSizeToTheLastFormatter();
		}
	}

	public boolean isRowspanAvailable(int columnIndex) {
		return mRowspans[columnIndex] > 0;
	}

	public void registerRowspanCell(PartialFormatterRowspanCell cellFormatter) {
		if (mRowspanFormatters == null) {
			mRowspanFormatters = new PartialFormatterRowspanCell[mColumnsCount];
		}
		mRowspanFormatters[cellFormatter.getCellIndex()] = cellFormatter;
	}

	private void incrementLastRowIndex() {
		// With two slots the index alternates 0, 1, 0, and the other slot holds the row finished
		// before.
		mLastRowIndex = ++mLastRowIndex % ROWS_STACK_AMOUNT;
	}
	
	private PartialFormatterRow getRowFormatterByCurrentIndex() {
		return mLastRows[mLastRowIndex];
	}

	public void processFinishedRow(PartialFormatterRow finishedRowF) throws DOMVisitorException {

		// While no formatter is registered the ring buffer is not updated, so it holds only rows
		// finished while spans were active.
		if (isEmpty()) {
			return;
		}
		incrementLastRowIndex();
		mLastRows[mLastRowIndex] = finishedRowF;
		
		try {

			// Every formatter is updated before the break decision, because any of them can set
			// mIsRequiredRowBreak.
			if (mRowspanFormatters != null) {
				for (int rowspanCellInternalIndex = 0; rowspanCellInternalIndex < mRowspanFormatters.length; rowspanCellInternalIndex++) {
					updateRowspanCellFormatter(finishedRowF, rowspanCellInternalIndex);
				}
			}

			if (mIsRequiredRowBreak) {
				applyContentSizeToTheLastFormatter();
				prepareCellsForBreak(true);
			} else if (!finishedRowF.isBreakContainerEvent()) {
				cleanCellFormattersWithEmptyRemainingRowspan();
			}

		} catch (FormatterException e) {
			throw new DOMVisitorException(e);
		}
	}

	private void updateRowspanCellFormatter(PartialFormatterRow finishedRowF, final int rowspanCellInternalIndex)
			throws FormatterException, DOMVisitorException {

		if (mRowspanFormatters == null) {
			return;
		}

		PartialFormatterRowspanCell rowspanCellF = mRowspanFormatters[rowspanCellInternalIndex];

		if (rowspanCellF == null) {
			return;
		}

		// Read before addCoveredRow and decrementRemainingRowspan, which may change it.
		final boolean isfirstRowspanRow = rowspanCellF.isFirstRowspanRow();

		rowspanCellF.addCoveredRow(finishedRowF);
		rowspanCellF.decrementRemainingRowspan();

		final PartialFormatterRow rowspanRowF = (PartialFormatterRow) rowspanCellF.getParentFormatter();

		if (rowspanRowF.equals(finishedRowF) && isfirstRowspanRow) {// the cell was not added to the first row yet
			return;
		}

		if (rowspanCellF.getRemainingRowspan() == 0 && rowspanCellF.isBreakContainerEvent()) {// last row of the span

			mIsRequiredRowBreak = true;
		}
	}

	private void cleanCellFormattersWithEmptyRemainingRowspan() { // isRequiredRowBreak() is always false here

		if (mRowspanFormatters != null) {
			for (int i = 0; i < mRowspanFormatters.length; i++) {
				PartialFormatterRowspanCell rowspanCellF = mRowspanFormatters[i];
				if (rowspanCellF != null && rowspanCellF.getRemainingRowspan() == 0) {
					mRowspanFormatters[i] = null;
				}
			}
		}
	}

	private boolean isEmpty() {

		if (mRowspanFormatters == null) {
			return true;
		}

		for (PartialFormatterRowspanCell item : mRowspanFormatters) {
			if (item != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Recomputes the cell sizes of the last stored row. If that row's view is empty, the other
	 * ring slot (the row before) is used instead, and mLastRowIndex is moved to it.
	 */
	public void applyContentSizeToTheLastFormatter() {

		PartialFormatterRow rowFormatter = getRowFormatterByCurrentIndex();
		if (rowFormatter == null) {
			return;
		}
		if (rowFormatter.isEmptyView()) {
			incrementLastRowIndex();
			rowFormatter = getRowFormatterByCurrentIndex();
			if (rowFormatter == null) {
				return;
			}
		}
		// For finished rows the table's size is kept consistent: subtract the old increment,
		// recompute, add the new one. Example: 30 before and 45 after is a net +15 for the table.
		// Unfinished rows never touch the table size.
		if (rowFormatter.isFinished()) {
			AbstractContentElementPartialFormatter<?> tableF = (AbstractContentElementPartialFormatter<?>) rowFormatter
					.getParentFormatter();
			tableF.decrementContentSize(rowFormatter.getContentSizeIncrement());
		}

		rowFormatter.updateCellsContentSize();

		if (rowFormatter.isFinished()) {
			AbstractContentElementPartialFormatter<?> tableF = (AbstractContentElementPartialFormatter<?>) rowFormatter
					.getParentFormatter();
			tableF.addContentSize(rowFormatter.getContentSizeIncrement());
		}
	}

	/**
	 * Linear search by cell index; returns null when nothing matches or nothing is registered.
	 */
	public PartialFormatterRowspanCell loadRowspanCellFormatterByIndex(int cellIndex) {

		if (mRowspanFormatters != null) {
			for (PartialFormatterRowspanCell rowspanCellF : mRowspanFormatters) {
				if (rowspanCellF != null && rowspanCellF.getCellIndex() == cellIndex) {
					return rowspanCellF;
				}
			}
		}
		return null;
	}

	private List<Integer> getBrokenCellIndices() {
		if (mBrokenCellIndices == null) {
			mBrokenCellIndices = new ArrayList<Integer>();
		}
		return mBrokenCellIndices;
	}

	/**
	 * A cell that already broke itself only refreshes its break user data. Any other cell gets
	 * fresh break user data, and its delayed actions are stored as rowspan break actions for
	 * RowBreakManager to splice in.
	 */
	public void prepareCellsForBreak(final boolean reformatWholeRow) {

		if (mRowspanFormatters == null) {
			return;
		}

		for (PartialFormatterRowspanCell rowspanCellF : mRowspanFormatters) {
			if (rowspanCellF != null && !getBrokenCellIndices().contains(rowspanCellF.getCellIndex())) {

				if (rowspanCellF.isBreakContainerEvent()) {
					rowspanCellF.updateCellBreakUserData(); // the cell was already broken itself

				} else { // Regular row break.
					rowspanCellF.prepareCellBreakUserData(null);
					rowspanCellF.updateCellBreakUserData();
					rowspanCellF.setRowspanBreakActions(rowspanCellF.getCellDelayedActions(reformatWholeRow));
				}

				getBrokenCellIndices().add(rowspanCellF.getCellIndex());
			}
		}
	}

	public boolean isRequiredRowBreak() {
		return mIsRequiredRowBreak;
	}

	/**
	 * Arrays.copyOf makes a snapshot that later register changes do not alter; the formatter
	 * objects themselves are shared.
	 */
	public AlternativeBreakInfoRow.RowspanBreakInfo createRowspanBreakInfo() {
		return new AlternativeBreakInfoRow.RowspanBreakInfo(
				Arrays.copyOf(mRowspans, mRowspans.length),
				mRowspanFormatters == null ? null : Arrays.copyOf(mRowspanFormatters, mRowspanFormatters.length));
	}
}
