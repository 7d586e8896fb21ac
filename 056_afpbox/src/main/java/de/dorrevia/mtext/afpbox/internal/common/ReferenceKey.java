package de.dorrevia.mtext.afpbox.internal.common;

/**
 * Map key that compares the referenced object by identity, not by equals, so that equal but
 * distinct instances (e.g. two identical structured fields) get separate entries.
 */
public final class ReferenceKey<T> {
	private final T mReferent;

	public ReferenceKey(T referent) {
		mReferent = referent;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ReferenceKey && ((ReferenceKey<?>) obj).mReferent == mReferent;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(mReferent);
	}
}
