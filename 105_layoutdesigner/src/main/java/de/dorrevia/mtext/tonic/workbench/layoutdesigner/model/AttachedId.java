package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

/**
 * The id of a region that a guideline is attached to: its index in the page layout's region list.
 * Two ids are equal when their values are (Guideline adds and removes them by value); the text
 * form is the number. Written from its callers: no part holds it.
 */
public class AttachedId {
	private final int mId;

	public AttachedId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AttachedId && ((AttachedId) obj).mId == mId;
	}

	@Override
	public int hashCode() {
		return mId;
	}

	@Override
	public String toString() {
		return Integer.toString(mId);
	}
}
