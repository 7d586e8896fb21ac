/*
 * Immutable pairing of a box size and a weight. The from factories build the Dimension3D either
 * from three lengths or from a flat Dimension2D plus a thickness. The length, width and thickness
 * getters read through to that dimension, and equality and hashing cover both parts.
 */
package de.dorrevia.moms.mdo.units;

public class Scale {

	/**
	 * The length, width and thickness getters, hashCode and equals all dereference this field, so
	 * a Scale built with a null dimension fails in each of them.
	 */
	private final Dimension3D mDimension;
	private final Weight mWeight;

	public Scale(final Dimension3D pDimension, final Weight pWeight) {
		mDimension = pDimension;
		mWeight = pWeight;
	}

	public static Scale from(final Length pLength, final Length pWidth, final Length pThickness, final Weight pWeight) {
		final Dimension3D dimension = new Dimension3D(pLength, pWidth, pThickness);
		return new Scale(dimension, pWeight);
	}

	public static Scale from(final Dimension2D pDimension2d, final Length pThickness, final Weight pWeight) {
		final Dimension3D dimension = Dimension3D.from(pDimension2d, pThickness);
		return new Scale(dimension, pWeight);
	}

	public Weight getWeight() {
		return mWeight;
	}

	public Dimension3D getDimension() {
		return mDimension;
	}

	public Length getLength() {
		return mDimension.getLength();
	}

	public Length getWidth() {
		return mDimension.getWidth();
	}

	public Length getThickness() {
		return mDimension.getThickness();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mDimension.hashCode();
		result = prime * result + mWeight.hashCode();
		return result;
	}

	/**
	 * Weight equality is exact on the double bits, so 1000 g and 999.9999 g make different scales
	 * even when the dimension is the same.
	 */
	@Override
	public boolean equals(final Object pObject) {
		if (this == pObject)
			return true;
		if (pObject == null)
			return false;
		if (getClass() != pObject.getClass())
			return false;

		final Scale scale = (Scale) pObject;
		if (!mDimension.equals(scale.mDimension))
			return false;
		if (!mWeight.equals(scale.mWeight))
			return false;

		return true;
	}
}
