/*
 * Holds the preference keys that PreferenceInitializer fills with defaults and that the content
 * pages edit.
 */
package de.dorrevia.mtext.workbench.modeldesigner.preference;

public class PreferenceConstants
{
	public static final String NEW_MODEL_CONTENTS = "newModelContents";

	public static final String NEW_DOCUMENT_DEFAULTS_CONTENTS =
		"newDocumentDefaultsContents";

	public static final String NEW_SGNEND_CONTENTS = "newSgnEndContents";

}
