package de.dorrevia.mtext.tonic.format.action;

/** Delayed action that additionally tells whether it restricts a break after it. */
public interface PropertyAwareDelayedAction extends DelayedAction {
	/**
	 * True when this action must stay attached to what precedes it.
	 */
	public boolean hasBreakRestriction();
}
