/*
 * An immutable page operation that holds one DuplexMode, with equals and hashCode based on that
 * value, so two operations with the same mode (or both with null) compare equal.
 */
package de.dorrevia.moms.documentprocessor.operation.duplexmode;

import de.dorrevia.moms.documentprocessor.operation.PageOperation;

import java.io.Serializable;

public class SetDuplexModeOperation implements PageOperation, Serializable {
	private static final long serialVersionUID = 1L;

	private final DuplexMode mDuplexMode;

	public SetDuplexModeOperation(DuplexMode duplexMode) {
		mDuplexMode = duplexMode;
	}

	public String toString() {
		return getClass().getSimpleName() + ": " + mDuplexMode;
	}

	public DuplexMode getDuplexMode() {
		return mDuplexMode;
	}

	/**
	 * Any object that is not a SetDuplexModeOperation, null included, gives false. Otherwise the
	 * modes are compared, and null matches only null.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof SetDuplexModeOperation)) {
			return false;
		}
		SetDuplexModeOperation s = (SetDuplexModeOperation) o;
		if (mDuplexMode == null) {
			return s.mDuplexMode == null;
		} else {
			return mDuplexMode.equals(s.mDuplexMode);
		}
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Since result starts at 1, this is 31 plus the mode's hash, or exactly 31 when the mode
		// is null.
		result = prime * result + ((mDuplexMode == null) ? 0 : mDuplexMode.hashCode());
		return result;
	}
}
