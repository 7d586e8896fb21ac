/*
 * Chooses where a snippet places a new line in the source code.
 */
package de.dorrevia.mtext.util.source;

public enum InsertionPoint {
	SOURCE_TOP,
	SOURCE_BOTTOM,

	SNIPPET_TOP,
	SNIPPET_BOTTOM,

	BEFORE_TAG,
	AFTER_TAG,

	BEFORE_SOURCE_LINE,
	AFTER_SOURCE_LINE,

	AFTER_SOURCE_TAG,
	BEFORE_SOURCE_TAG,

}
