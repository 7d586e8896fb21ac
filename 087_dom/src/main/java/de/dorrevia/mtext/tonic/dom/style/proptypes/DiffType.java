/*
 * Two kinds of content difference: content added and content removed.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum DiffType {
	CONTENT_ADDED,
	CONTENT_REMOVED
}
