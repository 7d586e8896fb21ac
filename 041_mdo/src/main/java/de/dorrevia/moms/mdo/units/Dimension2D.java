/*
 * Immutable length-by-width pair of Length values. COMPARATOR orders by length first and uses
 * width only when the lengths are equal. The gt, lt, ge and le checks compare the two axes
 * pairwise without swapping them, and rotate swaps the axes so a caller can test the turned
 * orientation.
 */
package de.dorrevia.moms.mdo.units;

import java.util.Comparator;

public class Dimension2D implements Comparable<Dimension2D> {

	/**
	 * Lexicographic order: 300x100 sorts after 200x500 because length decides before width is
	 * consulted.
	 */
	public static final Comparator<Dimension2D> COMPARATOR = Comparator.comparing(Dimension2D::getLength, Length.COMPARATOR)
			.thenComparing(Dimension2D::getWidth, Length.COMPARATOR);

	protected final Length mLength;
	protected final Length mWidth;

	public Dimension2D(final Length pLength, final Length pWidth) {
		mLength = pLength;
		mWidth = pWidth;
	}

	public Length getLength() {
		return mLength;
	}

	public Length getWidth() {
		return mWidth;
	}

	public Dimension2D rotate() {
		return new Dimension2D(mWidth, mLength);
	}

	/**
	 * True if either axis is larger; for example, 100x500 gt 200x200 is true through the width
	 * alone. lt and ge follow the same either-axis rule.
	 */
	public boolean gt(final Dimension2D pDimension) {
		return mLength.gt(pDimension.mLength) || mWidth.gt(pDimension.mWidth);
	}

	public boolean lt(final Dimension2D pDimension) {
		return mLength.lt(pDimension.mLength) || mWidth.lt(pDimension.mWidth);
	}

	public boolean ge(final Dimension2D pDimension) {
		return mLength.ge(pDimension.mLength) || mWidth.ge(pDimension.mWidth);
	}

	/**
	 * Unlike the other three checks, this one needs both axes to hold: 200x100 le 300x100 is true,
	 * while 200x150 le 300x100 is false. It therefore tells whether this dimension fits inside
	 * pDimension in the given orientation.
	 */
	public boolean le(final Dimension2D pDimension) {
		return mLength.le(pDimension.mLength) && mWidth.le(pDimension.mWidth);
	}

	@Override
	public int compareTo(final Dimension2D pDimension) {
		return COMPARATOR.compare(this, pDimension);
	}

	/**
	 * Uses the same two fields as equals, so equal dimensions hash alike; Length equality compares
	 * the exact double bits.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mLength.hashCode();
		result = prime * result + mWidth.hashCode();
		return result;
	}

	@Override
	public boolean equals(final Object pObject) {
		if (this == pObject)
			return true;
		if (pObject == null)
			return false;
		if (getClass() != pObject.getClass())
			return false;

		final Dimension2D dimension = (Dimension2D) pObject;
		if (!mLength.equals(dimension.mLength))
			return false;
		if (!mWidth.equals(dimension.mWidth))
			return false;

		return true;
	}

	@Override
	public String toString() {
		return String.format("Dimension2D [length=%s, width=%s]", mLength, mWidth);
	}

}
