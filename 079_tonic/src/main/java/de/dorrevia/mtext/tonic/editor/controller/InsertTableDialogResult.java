/*
 * Immutable value object holding the choices from an insert-table dialog: row, column, header and
 * footer counts, two border and padding flags, and an optional target tree position. The
 * constructor without a position delegates to the full one with null. The counts are stored as
 * given: no range check, so zero or negative values pass through to whoever reads them.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class InsertTableDialogResult {
	private final int mRowsNumber;
	private final int mColsNumber;
	private final int mHeadersNumber;
	private final int mFootersNumber;
	private final boolean mWithoutBorders;
	private final boolean mWithoutPadding;
	private final TreePosition mTargetPosition;

	public InsertTableDialogResult(int rowsNumber,
								   int colsNumber,
								   int headersNumber,
								   int footersNumber,
								   boolean withoutBorders,
								   boolean withoutPadding) {
		// Delegating with null means getTargetPosition returns null for results built this way, so
		// readers must handle a missing target.
		this(null,
				rowsNumber,
				colsNumber,
				headersNumber,
				footersNumber,
				withoutBorders,
				withoutPadding);
	}

	public InsertTableDialogResult(TreePosition targetPosition,
								   int rowsNumber,
								   int colsNumber,
								   int headersNumber,
								   int footersNumber,
								   boolean withoutBorders,
								   boolean withoutPadding) {
		mTargetPosition = targetPosition;
		mRowsNumber = rowsNumber;
		mColsNumber = colsNumber;
		mHeadersNumber = headersNumber;
		mFootersNumber = footersNumber;
		mWithoutBorders = withoutBorders;
		mWithoutPadding = withoutPadding;
	}

	public int getRowsNumber() {
		return mRowsNumber;
	}

	public int getColsNumber() {
		return mColsNumber;
	}

	public int getHeadersNumber() {
		return mHeadersNumber;
	}

	public int getFootersNumber() {
		return mFootersNumber;
	}

	public boolean isWithoutBorders() {
		return mWithoutBorders;
	}

	public boolean isWithoutPadding() {
		return mWithoutPadding;
	}

	/**
	 * Null when the six-argument constructor was used, otherwise whatever position was passed in.
	 */
	public TreePosition getTargetPosition() {
		return mTargetPosition;
	}
}
