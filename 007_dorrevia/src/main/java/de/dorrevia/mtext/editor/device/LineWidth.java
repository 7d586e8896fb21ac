package de.dorrevia.mtext.editor.device;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.UnitValue;

/**
 * Class for a line width.
 *
 */
public class LineWidth {

	public enum LineWidthUnit
	{
		STANDARD,
		ABSOLUTE
	}

	private final int mLineWidth;
	private final LineWidthUnit mWidthUnits;

	public static final float LINE_WIDTH = 0.426f;
	/**
	 * Entry n is n times LINE_WIDTH points for standard widths 0 to 6, e.g. width 3 gives 1.278
	 * points.
	 */
	static final float[] LINE_WIDTH_TABLE = { 0f, 0.426f, 0.852f,
					1.278f, 1.704f, 2.13f,
					2.556f };

	/**
	 * Standard width 1, which is 0.426 points.
	 */
	public static final LineWidth DEFAULT = new LineWidth(1);

	/**
	 * Creates a new line width using a standard line width.
	 *
	 * @param lineWidth the line width
	 */
	public LineWidth(int lineWidth)
	{
		mLineWidth = lineWidth;
		mWidthUnits = LineWidthUnit.STANDARD;
	}

	/**
	 * Creates a new line width
	 *
	 * @param lineWidth the line width
	 * @param widthUnits the line width units
	 */
	public LineWidth(int lineWidth, LineWidthUnit widthUnits)
	{
		mLineWidth = lineWidth;
		mWidthUnits = widthUnits;
	}

	/**
	 * Returns the line width.
	 *
	 * @return Returns the line width.
	 */
	public int getLineWidth()
	{
			return mLineWidth;
	}

	/**
	 * Returns the line with unit (standard or absolute).
	 *
	 * @return Returns the line width unit.
	 */
	public LineWidthUnit getWidthUnits() {
		return mWidthUnits;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + mLineWidth;
		// Null units are left out of the hash. equals still compares the units by identity.
		if (mWidthUnits != null)
			result = prime * result + mWidthUnits.ordinal();
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final LineWidth other = (LineWidth)obj;
		if (mLineWidth != other.mLineWidth)
			return false;
		if (mWidthUnits != other.mWidthUnits)
			return false;
		return true;
	}

	/**
	 * Returns the line width as point width.
	 *
	 * @return Returns the line width as point width.
	 */
	public float getPointWidth()
	{
		if (getWidthUnits() == LineWidth.LineWidthUnit.STANDARD)
		{
			// A standard width outside 0..6, such as -1 or 7, is drawn as width 1 (0.426 points)
			// rather than indexing past the table.
			if (getLineWidth() >= 0 && getLineWidth() <= 6)
				return LINE_WIDTH_TABLE[getLineWidth()];
			else
				return LINE_WIDTH_TABLE[1];
		}
		else
			return (float)Constants.twipsToPoint(getLineWidth());
	}

	/**
	 * Returns a text representation of the line width.
	 *
	 * @return Returns the line width in MText format.
	 */
	public String toMTextString()
	{
		String result = Integer.toString(getLineWidth());
		// Only absolute widths get the unit suffix. A standard width is written as the bare
		// number. The equals call also accepts null units.
		if (LineWidth.LineWidthUnit.ABSOLUTE.equals(mWidthUnits))
			result += UnitValue.INTERNAL.getName();
		return result;
	}

	/**
	 * Converts this line width into a line width with unit "twip".
	 * @return Returns the line width in absolute units.
	 */
	public LineWidth toAbsoluteUnit()
	{
		if (getWidthUnits() == LineWidth.LineWidthUnit.STANDARD)
			return new LineWidth((int)Constants.pointToTwips(this.getPointWidth()), LineWidthUnit.ABSOLUTE);
		else
			return this;
	}
}
