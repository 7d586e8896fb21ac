/*
 * An immutable page operation that names a paper source as a string, with equals and hashCode
 * based on that value, so operations for the same source name compare equal.
 */
package de.dorrevia.moms.documentprocessor.operation.tray;

import de.dorrevia.moms.documentprocessor.operation.PageOperation;

import java.io.Serializable;

public class SetPaperSourceOperation implements PageOperation, Serializable {
	private final String mPaperSource;

	public SetPaperSourceOperation(String paperSource) {
		mPaperSource = paperSource;
	}

	public String toString() {
		return getClass().getSimpleName() + ": " + mPaperSource;
	}

	public String getPaperSource() {
		return mPaperSource;
	}

	public boolean equals(Object o) {
		if (!(o instanceof SetPaperSourceOperation)) {
			return false;
		}
		SetPaperSourceOperation s = (SetPaperSourceOperation) o;
		if (mPaperSource == null) {
			return s.mPaperSource == null;
		} else {
			return mPaperSource.equals(s.mPaperSource);
		}
	}

	/**
	 * For a non-null source this is 31 plus the string's hash. A null source hashes to 31, which
	 * matches equals treating two nulls as equal.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mPaperSource == null) ? 0 : mPaperSource.hashCode());
		return result;
	}
}
