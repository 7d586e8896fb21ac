package de.dorrevia.mtext.tonic.responsive.resolve;

/**
 * The cells that one named responsive region takes in the grid of a responsive layout: from its
 * starting (top left) to its ending (bottom right) coordinate. The horizontal position and the
 * width in mpt are set once the column widths are known.
 */
public class ResponsiveRegionInfo {

	private final String mRegionName;

	private RegionCoordinate mStartingCoordinate;

	private RegionCoordinate mEndingCoordinate;

	private double mXPositionMpt;

	private double mWidthMpt;

	public ResponsiveRegionInfo(String regionName, RegionCoordinate startingCoordinate, RegionCoordinate endingCoordinate) {
		mRegionName = regionName;
		mStartingCoordinate = startingCoordinate;
		mEndingCoordinate = endingCoordinate;
	}

	public String getRegionName() {
		return mRegionName;
	}

	public RegionCoordinate getStartingCoordinate() {
		return mStartingCoordinate;
	}

	public RegionCoordinate getEndingCoordinate() {
		return mEndingCoordinate;
	}

	/**
	 * Widens the region so that it also covers the given cell.
	 */
	void include(int rowIndex, int columnIndex) {
		mStartingCoordinate = new RegionCoordinate(Math.min(mStartingCoordinate.getRowIndex(), rowIndex),
				Math.min(mStartingCoordinate.getColumnIndex(), columnIndex));
		mEndingCoordinate = new RegionCoordinate(Math.max(mEndingCoordinate.getRowIndex(), rowIndex),
				Math.max(mEndingCoordinate.getColumnIndex(), columnIndex));
	}

	public int getRowSpan() {
		return mEndingCoordinate.getRowIndex() - mStartingCoordinate.getRowIndex() + 1;
	}

	public void initXPositionAndWidth(double xPositionMpt, double widthMpt) {
		mXPositionMpt = xPositionMpt;
		mWidthMpt = widthMpt;
	}

	public int getXFormatPoistionMpt() {
		return (int) mXPositionMpt;
	}

	public int getFormatWidthMpt() {
		return (int) mWidthMpt;
	}

}
