package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

/**
 * Represents a column width value that can be relative or absolute.
 */
public class ColumnWidth implements SourceTrackPrimitiveValue {

	/**
	 * Null means auto. getType, getPercentage and toString all treat it that way.
	 */
	private final UnitValue mValue;

	/**
	 * Default auto column width instance
	 */
	public final static ColumnWidth AUTO = new ColumnWidth();

	/**
	 * Default column width instance for zero length
	 */
	public final static ColumnWidth ZERO = new ColumnWidth(UnitValue.NULL_CM);

	/**
	 * Creates new column width instance with given unit value
	 * @param value initial unit value
	 */
	public ColumnWidth(UnitValue value) {
		this.mValue = value;
	}

	/**
	 * Creates new column width instance with auto unit value
	 */
	public ColumnWidth() {
		this.mValue = null;
	}

	/**
	 * Creates new column width instance with relative unit value
	 * @param percentage unit in range [0.0, 1.0] to represent 0  to 100 percent of total available column width 
	 */
	public ColumnWidth(float percentage) {
		if (percentage < 0.0f || percentage > 1.0f) {
			throw new IllegalArgumentException("Invalid relative column width " + percentage);
		}
		// Stored as a percent, so 0.25 becomes a relative value of 25.0.
		mValue = UnitValue.valueOf(100.0 * percentage, UnitValue.Unit.RELATIVE);
	}

	/**
	 * Returns type of column width
	 * @return type of column width value
	 */
	public ColumnWidthType getType() {
		if (mValue == null) {
			return ColumnWidthType.AUTO;
		}
		return mValue.isRelative() ? ColumnWidthType.RELATIVE : ColumnWidthType.ABSOLUTE;
	}

	/**
	 * Returns value of column width 
	 * @return column width value
	 */
	public UnitValue getValue() {
		return mValue;
	}

	/**
	 * Returns column width value as percentage in range [0.0, 1.0] if type is relative or 0.0
	 * if type is absolute
	 * @return percentage value or 0.0 if column width type is absolute
	 */
	public float getPercentage() {
		// Divides back by 100, e.g. a stored 25.0 yields 0.25. Auto and absolute widths both yield
		// 0.0.
		return mValue == null || !mValue.isRelative() ? 0.0f : (float) (mValue.getValue(UnitValue.Unit.RELATIVE) / 100.0);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ColumnWidth other = (ColumnWidth) obj;
		if (mValue == null) {
			if (other.mValue != null)
				return false;
		}
		else if (!mValue.equals(other.mValue))
			return false;
		return true;
	}

	@Override
	public String toString() {
		if (mValue == null) {
			return "auto";
		}
		// A relative width prints as a percent of the double value, e.g. "25.0%". An absolute
		// width prints in its own unit.
		return mValue.isRelative() ? mValue.getValue(UnitValue.Unit.RELATIVE) + "%" : mValue.toString(mValue.getUnit());
	}
}
