/*
 * Orientation values a configuration can select: PORTRAIT, LANDSCAPE or BOTH.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

public enum PageOrientation {
	PORTRAIT, LANDSCAPE, BOTH
}
