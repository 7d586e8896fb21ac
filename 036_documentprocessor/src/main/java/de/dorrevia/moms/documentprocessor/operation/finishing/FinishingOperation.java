/*
 * An immutable page operation that pairs a FinishingBoundary with a finishing preset string.
 * Equality and hashing both use both fields, so equal operations collapse in hash-based sets and
 * maps.
 */
package de.dorrevia.moms.documentprocessor.operation.finishing;

import de.dorrevia.moms.documentprocessor.operation.PageOperation;

import java.util.Objects;

public class FinishingOperation implements PageOperation {
	private static final long serialVersionUID = 1L;
	
	private final FinishingBoundary mBoundary;
	private final String mFinishingPreset;
	
	public FinishingOperation(FinishingBoundary boundary, String finishingPreset) {
		this.mBoundary = boundary;
		this.mFinishingPreset = finishingPreset;
	}
	
	public FinishingBoundary getBoundary() {
		return mBoundary;
	}
	
	public String getFinishingPreset() {
		return mFinishingPreset;
	}
	
	@Override
	public String toString() {
		return "FinishingOperation [boundary = " + mBoundary + ", finishingPreset = " + mFinishingPreset + "]";
	}
	
	@Override
	public int hashCode() {
		// Objects.hash accepts null for either field, so a missing boundary or preset hashes
		// without throwing.
		return Objects.hash(mBoundary, mFinishingPreset);
	}
	
	@Override
	 public boolean equals(Object obj) {
		if(this == obj) return true;
		// The getClass comparison means an instance of a subclass never equals a plain
		// FinishingOperation.
		if(obj == null || getClass() != obj.getClass()) return false;
		FinishingOperation other = (FinishingOperation) obj;
		// The boundary is an enum, so identity comparison is enough. The preset goes through
		// Objects.equals, so two null presets match.
		return mBoundary == other.mBoundary &&
				Objects.equals(mFinishingPreset, other.mFinishingPreset);
	}

}
