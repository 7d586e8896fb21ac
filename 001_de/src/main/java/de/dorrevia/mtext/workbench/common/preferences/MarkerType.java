/*
 * Severity levels for problem markers; PreferenceInitializer stores them in the preference store
 * by their names.
 */
package de.dorrevia.mtext.workbench.common.preferences;

public enum MarkerType {

	NONE,
	WARNING,
	ERROR;
}
