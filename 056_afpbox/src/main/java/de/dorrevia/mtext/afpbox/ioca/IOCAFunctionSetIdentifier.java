package de.dorrevia.mtext.afpbox.ioca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * IOCA function set identifier.
 *
 */
public enum IOCAFunctionSetIdentifier
{
	/**
	 * Function Set 10 is the basic five-triplet function set advertised by previous releases of the Image Object Content
	 * Architecture.
	 */
	FUNCTION_SET_10(0x0A),

	/**
	 * Function Set 11 is the twenty-triplet function set that provides the capability of specifying the IOCA image size,
	 * image resolution, various color spaces, IDE structure, IDE color, external algorithm specification, tile position
	 * and size, tile data processing, band image data, tile TOC, and resource color.
	 */
	FUNCTION_SET_11(0x0B),

	/**
	 * Function Set 40 contains Function Set 42 functions plus the Include Tile function.
	 */
	FUNCTION_SET_40(0x28),

	/**
	 * Function Set 42 is the first two-dimensional IOCA function set. It provides the additional capabilities of
	 * specifying the aspect ratio of an image or tile, mapping the extremes of a 2-to-1 index to colors, and supporting
	 * the use of masked image data.
	 */
	FUNCTION_SET_42(0x2A),

	/**
	 * Function Set 45 contains Function Set 44 functions plus the Page Offset function (for book MO:DCA document
	 * processing).
	 */
	FUNCTION_SET_45(0x2D);

	/**
	 * Codes are the set numbers in hex, e.g. 0x2A is 42, 0x0B is 11 and 0x2D is 45.
	 */
	public final int mCode;

	private IOCAFunctionSetIdentifier(int code)
	{
		mCode = code;
		// Registration in the constructor makes every constant known to fromCode once the enum
		// class is loaded; other identifiers make fromCode throw.
		EnumCodes.register(mCode, this);
	}

	/**
	 * Maps an AFP code to the corresponding {@link #IOCAFunctionSetIdentifier} instance.
	 * 
	 * @param code
	 *            The AFP code.
	 * @return The found instance (never <code>null</code>).
	 * @throws AFPEnumException
	 *             If no value can be determined for the AFP code.
	 */
	public static IOCAFunctionSetIdentifier fromCode(int code) throws AFPEnumException
	{
		return EnumCodes.getEnumInstance(code, IOCAFunctionSetIdentifier.class);
	}
}
