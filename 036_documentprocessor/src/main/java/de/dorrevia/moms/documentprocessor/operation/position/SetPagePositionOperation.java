/*
 * An immutable page operation that holds one PagePosition, with equals and hashCode based on that
 * value, so two operations with the same position (or both with null) compare equal.
 */
package de.dorrevia.moms.documentprocessor.operation.position;

import de.dorrevia.moms.documentprocessor.operation.PageOperation;

import java.io.Serializable;

public class SetPagePositionOperation implements PageOperation, Serializable {
	private static final long serialVersionUID = 1L;

	private final PagePosition mPagePosition;

	public SetPagePositionOperation(PagePosition pagePosition) {
		mPagePosition = pagePosition;
	}

	public String toString() {
		return getClass().getSimpleName() + ": " + mPagePosition;
	}

	public PagePosition getPagePosition() {
		return mPagePosition;
	}

	/**
	 * Any object that is not a SetPagePositionOperation, null included, gives false. Otherwise a
	 * null position matches only another null position.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof SetPagePositionOperation)) {
			return false;
		}
		SetPagePositionOperation s = (SetPagePositionOperation) o;
		if (mPagePosition == null) {
			return s.mPagePosition == null;
		} else {
			return mPagePosition.equals(s.mPagePosition);
		}
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Gives 31 plus the enum constant's hash, or exactly 31 for a null position, which matches
		// equals treating two nulls as equal.
		result = prime * result + ((mPagePosition == null) ? 0 : mPagePosition.hashCode());
		return result;
	}
}
