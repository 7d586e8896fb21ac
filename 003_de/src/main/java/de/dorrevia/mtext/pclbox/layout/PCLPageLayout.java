/*
 * Holds the mutable settings of the current page: page number, paper size, simplex or duplex mode,
 * duplex side, orientation and the page boundaries that follow from size and orientation. The
 * fields are public and nothing updates mPageBoundaries by itself, so a caller that changes
 * mSizeSelector or mOrientation must set the boundaries again; reset is the only shown place that
 * computes them. clone gives a shallow copy, and equals and hashCode compare all six fields.
 */
package de.dorrevia.mtext.pclbox.layout;

import java.util.Objects;

public class PCLPageLayout implements Cloneable {
	
	/** 
	 * Provides a page layout and its page boundaries.
	 */
	public static interface PCLPageLayoutResolver {
		
		/** Provide page layout parameters. */
		public PCLPageLayout getPageLayout();

		/** Provide page boundaries for current page layout. */
		public PCLPageSize.PCLPageBoundaries getPageBoundaries();
	}

	/** Current page number. */
	public int mPageNumber = 1;
	/** Paper dimensions of the base sheet. */
	public PCLPageSize mSizeSelector;
	/** Simplex or duplex mode. */
	public PCLSimplexDuplexMode mSimplexDuplexMode;
	/** Front/back. */
	public PCLDuplexPageSide mDuplexPageSide;
	/** Current page orientation. */
	public PCLPageOrientation mOrientation;
	/** Current page boundaries (derived from paper size and orientation). */
	public PCLPageSize.PCLPageBoundaries mPageBoundaries;

	/* package */ PCLPageLayout() {
		// The defaults live in reset. mPageNumber keeps its initial value 1 because reset does not
		// touch it.
		reset();
	}

	public void reset() {
		mSizeSelector = PCLPageSize.A4;
		mSimplexDuplexMode = PCLSimplexDuplexMode.SIMPLEX;
		// No page side is set while the mode is simplex.
		mDuplexPageSide = null;
		mOrientation = PCLPageOrientation.PORTRAIT;
		// This runs last because the boundaries depend on the size and orientation set just above;
		// for the defaults they are the A4 portrait boundaries.
		mPageBoundaries = mSizeSelector.getBoundaries(mOrientation);
	}

	@Override
	public PCLPageLayout clone() {
		try {
			// Object.clone copies the fields by reference, so the copy and the original share one
			// PCLPageSize.PCLPageBoundaries object.
			return (PCLPageLayout) super.clone();
		} catch (final CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone does not throw here; the catch exists
			// only because the exception is checked.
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
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final PCLPageLayout other = (PCLPageLayout) obj;
		// Enum fields are compared by identity and the boundaries by equals, using the same fields
		// as hashCode.
		return mPageNumber == other.mPageNumber && mSizeSelector == other.mSizeSelector
				&& mSimplexDuplexMode == other.mSimplexDuplexMode && mDuplexPageSide == other.mDuplexPageSide
				&& mOrientation == other.mOrientation && Objects.equals(mPageBoundaries, other.mPageBoundaries);
	}

	@Override
	public String toString() {
		// Newlines inside the boundaries text get four extra spaces so the nested output lines up;
		// null boundaries print as "null".
		return "PCLPageLayout [\n    pageNumber=" + mPageNumber + ",\n    sizeSelector=" + mSizeSelector                
				+ ",\n    simplexDuplexMode=" + mSimplexDuplexMode
				+ ",\n    duplexPageSide=" + mDuplexPageSide 
				+ ",\n    orientation=" + mOrientation                
				+ ",\n    pageBoundaries=" + Objects.toString(mPageBoundaries).replace("\n", "\n    ") + "\n"
				+ "]";
	}


}
