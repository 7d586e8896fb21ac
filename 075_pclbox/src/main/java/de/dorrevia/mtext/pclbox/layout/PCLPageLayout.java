/*
 * Holds mutable page settings as public fields: page number, size, duplex mode and side,
 * orientation and the matching boundaries. It offers value equality and a shallow clone.
 */
package de.dorrevia.mtext.pclbox.layout;

import de.dorrevia.mtext.pclbox.layout.PCLPageSize.PCLPageBoundaries;

import java.util.Objects;

public class PCLPageLayout implements Cloneable {

	/**
	 * Not touched by reset, so it survives resets.
	 */
	public int mPageNumber = 1;
	public PCLPageSize mSizeSelector;
	public PCLSimplexDuplexMode mSimplexDuplexMode;
	public PCLDuplexPageSide mDuplexPageSide;
	public PCLPageOrientation mOrientation;
	/**
	 * Derived from size and orientation only in reset; code that changes either field must set
	 * this one again itself.
	 */
	public PCLPageBoundaries mPageBoundaries;

	PCLPageLayout() {
		reset();
	}

	public void reset() {
		mSizeSelector = PCLPageSize.A4;
		mSimplexDuplexMode = PCLSimplexDuplexMode.SIMPLEX;
		mDuplexPageSide = null;
		mOrientation = PCLPageOrientation.PORTRAIT;
		mPageBoundaries = mSizeSelector.getBoundaries(mOrientation);
	}

	@Override
	public PCLPageLayout clone() {
		try {
			// Shallow copy sharing the boundaries object, whose fields are final. Object.clone
			// throws only without Cloneable, so the catch is not reached.
			return (PCLPageLayout) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException("Corrupted code.");
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Objects.hashCode(mSimplexDuplexMode);
		result = prime * result + Objects.hashCode(mDuplexPageSide);
		result = prime * result + Objects.hashCode(mOrientation);
		result = prime * result + Objects.hashCode(mPageBoundaries);
		result = prime * result + mPageNumber;
		result = prime * result + Objects.hashCode(mSizeSelector);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Uses getClass, not instanceof, so a subclass instance never equals a plain
		// PCLPageLayout.
		if (obj == null || getClass() != obj.getClass())
			return false;
		PCLPageLayout other = (PCLPageLayout) obj;
		return mPageNumber == other.mPageNumber && mSizeSelector == other.mSizeSelector && mSimplexDuplexMode == other.mSimplexDuplexMode
				&& mDuplexPageSide == other.mDuplexPageSide && mOrientation == other.mOrientation && Objects.equals(mPageBoundaries, other.mPageBoundaries);
	}

	@Override
	public String toString() {
		// The replace indents the nested boundary lines by one level.
		return "PCLPageLayout [\n    pageNumber=" + mPageNumber + ",\n    sizeSelector=" + mSizeSelector + ",\n    simplexDuplexMode=" + mSimplexDuplexMode
				+ ",\n    duplexPageSide=" + mDuplexPageSide + ",\n    orientation=" + mOrientation + ",\n    pageBoundaries="
				+ Objects.toString(mPageBoundaries).replace("\n", "\n    ") + "\n]";
	}

	public static interface PCLPageLayoutResolver {

		PCLPageLayout getPageLayout();

		PCLPageBoundaries getPageBoundaries();
	}
}
