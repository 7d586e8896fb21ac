/*
 * Holds one named readability score with its value and target, and decides whether the target is
 * met in the direction the score counts as better.
 */
package de.dorrevia.mtext.tonic.editor.speech.semantics;

import de.dorrevia.mtext.tonic.editor.speech.Score;

/**
 * Represents a single readability index.
 */
public class ReadabilityIndex implements Score {

	private final String mName;
	private final float mValue;
	private final float mTarget;
	private final boolean mAscending;

	public ReadabilityIndex(String name, float value, float target, boolean ascending) {
		mName = name;
		mValue = value;
		mTarget = target;
		mAscending = ascending;
	}

	@Override
	public String getName() {
		return mName;
	}

	public float getValue() {
		return mValue;
	}

	public float getTarget() {
		return mTarget;
	}

	/**
	 * Ascending means higher is better: value 65 with target 60 is met. Descending: value 8 with
	 * target 10 is met. A value equal to the target is met either way.
	 */
	public boolean isTargetMet() {
		return mAscending ? isGreaterThanTarget() : isLowerThanTarget();
	}
	
	protected boolean isGreaterThanTarget() {
		return getValue() >= getTarget();
	}
	
	protected boolean isLowerThanTarget() {
		return getValue() <= getTarget();
	}
}
