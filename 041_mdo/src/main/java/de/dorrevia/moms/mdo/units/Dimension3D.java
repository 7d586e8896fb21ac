/*
 * Immutable triple of length, width and thickness as Length values, compared in the same way as
 * Dimension2D but over three axes. Each rotate method swaps two axes. from builds a box out of a
 * flat Dimension2D plus a thickness, and getEdgeSum adds the three sides.
 */
package de.dorrevia.moms.mdo.units;

import java.util.Comparator;

public class Dimension3D implements Comparable<Dimension3D> {

	public static final Comparator<Dimension3D> COMPARATOR = Comparator.comparing(Dimension3D::getLength, Length.COMPARATOR)
			.thenComparing(Dimension3D::getWidth, Length.COMPARATOR).thenComparing(Dimension3D::getThickness, Length.COMPARATOR);

	protected final Length mLength;
	protected final Length mWidth;
	protected final Length mThickness;

	public Dimension3D(final Length pLength, final Length pWidth, final Length pThickness) {
		mLength = pLength;
		mWidth = pWidth;
		mThickness = pThickness;
	}

	public static Dimension3D from(final Dimension2D pDimension2d, final Length pThickness) {
		return new Dimension3D(pDimension2d.getLength(), pDimension2d.getWidth(), pThickness);
	}

	public Length getLength() {
		return mLength;
	}

	public Length getWidth() {
		return mWidth;
	}

	public Length getThickness() {
		return mThickness;
	}

	/**
	 * For example, 300 mm, 200 mm and 100 mm give an edge sum of 600 mm.
	 */
	public Length getEdgeSum() {
		return mLength.add(mWidth).add(mThickness);
	}

	/**
	 * Swaps width and thickness and keeps length; applying it twice restores the original
	 * dimension.
	 */
	public Dimension3D rotateX() {
		return new Dimension3D(mLength, mThickness, mWidth);
	}

	/**
	 * Swaps length and thickness and keeps width.
	 */
	public Dimension3D rotateY() {
		return new Dimension3D(mThickness, mWidth, mLength);
	}

	/**
	 * Swaps length and width and keeps thickness, the same turn that Dimension2D.rotate makes on
	 * the base face.
	 */
	public Dimension3D rotateZ() {
		return new Dimension3D(mWidth, mLength, mThickness);
	}

	/**
	 * True if any single axis is larger, so one oversize axis is enough; lt and ge follow the same
	 * any-axis rule.
	 */
	public boolean gt(final Dimension3D pDimension) {
		return mLength.gt(pDimension.mLength) || mWidth.gt(pDimension.mWidth) || mThickness.gt(pDimension.mThickness);
	}

	public boolean lt(final Dimension3D pDimension) {
		return mLength.lt(pDimension.mLength) || mWidth.lt(pDimension.mWidth) || mThickness.lt(pDimension.mThickness);
	}

	public boolean ge(final Dimension3D pDimension) {
		return mLength.ge(pDimension.mLength) || mWidth.ge(pDimension.mWidth) || mThickness.ge(pDimension.mThickness);
	}

	/**
	 * Requires all three axes to be within pDimension's matching axes, and no rotation is tried.
	 * For example, 300x200x100 le 310x210x110 is true, but 300x200x120 le 310x210x110 is false.
	 */
	public boolean le(final Dimension3D pDimension) {
		return mLength.le(pDimension.mLength) && mWidth.le(pDimension.mWidth) && mThickness.le(pDimension.mThickness);
	}

	@Override
	public int compareTo(final Dimension3D pDimension) {
		return COMPARATOR.compare(this, pDimension);
	}

	/**
	 * The field order differs from the one in COMPARATOR, which has no effect because hashCode and
	 * equals use the same three fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mLength.hashCode();
		result = prime * result + mThickness.hashCode();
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

		final Dimension3D dimension = (Dimension3D) pObject;
		if (!mLength.equals(dimension.mLength))
			return false;
		if (!mThickness.equals(dimension.mThickness))
			return false;
		if (!mWidth.equals(dimension.mWidth))
			return false;

		return true;
	}

	@Override
	public String toString() {
		return String.format("Dimension3D [length=%s, width=%s, thickness=%s]", mLength, mWidth, mThickness);
	}
}
