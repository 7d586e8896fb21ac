/*
 * Holds the byte codes of PTOCA control sequence functions as int constants, grouped by kind. The
 * class is package-private with a private constructor, so it is used only as a constant holder
 * inside this package.
 */
package de.dorrevia.mtext.afpbox.ptoca;

/**
 * The codes of PTOCA functions.
 */
class PTOCAFunctions {
	/* Operations on inline directions. */
	public static final int SET_INLINE_MARGIN = 0xC0;
	/**
	 * Each constant shares its name with a PTOCAHandler method, for example
	 * SET_INTERCHARACTER_ADJUSTMENT and setIntercharacterAdjustment. freeText has no code among
	 * these constants.
	 */
	public static final int SET_INTERCHARACTER_ADJUSTMENT = 0xC2;
	public static final int SET_VARIABLE_SPACE_CHARACTER_INCREMENT = 0xC4;
	public static final int ABSOLUTE_MOVE_INLINE = 0xC6;
	public static final int RELATIVE_MOVE_INLINE = 0xC8;

	/* Operations on baseline directions. */
	public static final int SET_BASELINE_INCREMENT = 0xD0;
	public static final int ABSOLUTE_MOVE_BASELINE = 0xD2;
	public static final int RELATIVE_MOVE_BASELINE = 0xD4;
	public static final int BEGIN_LINE = 0xD8;

	/* Orientation. */
	public static final int SET_TEXT_ORIENTATION = 0xF6;

	/* Data transparency. */
	public static final int TRANSPARENT_DATA = 0xDA;
	public static final int REPEAT_STRING = 0xEE;
	public static final int NO_OPERATION = 0xF8;

	/* Rules. */
	public static final int DRAW_I_AXIS_RULE = 0xE4;
	public static final int DRAW_B_AXIS_RULE = 0xE6;

	/* Simulation. */
	public static final int SET_TEXT_COLOR = 0x74;
	public static final int SET_EXTENDED_TEXT_COLOR = 0x80;
	public static final int SET_CODED_FONT_LOCAL = 0xF0;
	public static final int BEGIN_SUPPRESSION = 0xF2;
	public static final int END_SUPPRESSION = 0xF4;
	public static final int OVERSTRIKE = 0x72;
	public static final int UNDERSCORE = 0x76;
	public static final int TEMPORARY_BASELINE_MOVE = 0x78;

	private PTOCAFunctions() { }
}
