/*
 * Exposes a named float value together with a target and whether it is met.
 */
package de.dorrevia.mtext.tonic.editor.speech;

public interface Score {

	String getName();

	float getValue();

	float getTarget();

	boolean isTargetMet();
}
