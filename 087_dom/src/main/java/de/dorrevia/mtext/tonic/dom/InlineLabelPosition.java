/*
 * Lists the two positions, above or under, an inline label can take.
 */
package de.dorrevia.mtext.tonic.dom;

public enum InlineLabelPosition {
	ABOVE, UNDER
}
