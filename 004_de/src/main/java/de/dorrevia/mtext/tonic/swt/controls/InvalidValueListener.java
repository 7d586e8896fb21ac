/*
 * Callback interface with two methods, invalid and reset, for listeners told about a control's
 * value state.
 */
package de.dorrevia.mtext.tonic.swt.controls;

public interface InvalidValueListener {
	void invalid();
	void reset();
}
