package de.dorrevia.mtext.tonic.responsive.resolve;

/**
 * Row and column index of one cell of a responsive layout grid.
 */
public class RegionCoordinate {

	private final int mRowIndex;

	private final int mColumnIndex;

	public RegionCoordinate(int rowIndex, int columnIndex) {
		mRowIndex = rowIndex;
		mColumnIndex = columnIndex;
	}

	public int getRowIndex() {
		return mRowIndex;
	}

	public int getColumnIndex() {
		return mColumnIndex;
	}

}
