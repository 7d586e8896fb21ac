package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Represents font style constants as defined by {@link FontStyleValue}.
 */
public enum FontStyle {

	/**
	 * Text as bold faces
	 */
	BOLD,

	/**
	 * Text as italics horizontal rise
	 */
	ITALICS,

	/**
	 * Text as underlined
	 */
	UNDERLINED,

	/**
	 * Text as subscript
	 */
	SUBSCRIPT,

	/**
	 * Text as superscript
	 */
	SUPERSCRIPT,

	/**
	 * Text as strike out text
	 */
	STRIKEOUT;

	/**
	 * Computes font style attribute as bit mask, a power of two
	 * @return font style attribute as bit mask
	 */
	public int mask() {
		// The bit is tied to the ordinal (BOLD 1, ITALICS 2, UNDERLINED 4). Reordering or
		// inserting constants changes every mask and the meaning of stored style ints.
		return 1 << ordinal();
	}

	/**
	 * Returns flag if this font style is present in given
	 * font style bit mask
	 * @param attrs font style bit mask
	 * @return true if this font style is present in given font
	 * 			style bit mask or false otherwise
	 */
	public boolean hasStyle(int attrs) {
		// This is the same test as mask(), because << binds tighter than &.
		return ((attrs & 1 << ordinal()) != 0);
	}
}
