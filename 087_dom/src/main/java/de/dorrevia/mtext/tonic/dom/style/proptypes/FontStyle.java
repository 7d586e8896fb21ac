/*
 * Font style flags, where each constant's bit is 1 shifted by its ordinal: BOLD is 1 and STRIKEOUT
 * is 32.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum FontStyle {

	BOLD,
	ITALICS,
	UNDERLINED,
	SUBSCRIPT,
	SUPERSCRIPT,
	STRIKEOUT;

	public int mask() {
		return 1 << ordinal();
	}

	public boolean hasStyle(final int attrs) {
		return (attrs & (1 << ordinal())) != 0;
	}
}
