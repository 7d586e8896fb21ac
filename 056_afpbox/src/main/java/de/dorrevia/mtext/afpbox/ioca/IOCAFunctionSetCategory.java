package de.dorrevia.mtext.afpbox.ioca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Category of the IOCA function set identifier. The following values are valid:
 *
 */
public enum IOCAFunctionSetCategory
{
	/**
	 * An X'01' in this category field indicates that the following IOCA function set identifier (FSIdent) consists of a
	 * two byte binary value with a range of X'0000' to X'7FFF'. Values of X'2000' or higher are available for assignment
	 * by end-users to identify user-specific subsets of the IOCA function set.
	 */
	FUNCTION_SET_IDENTIFIER(0x01);

	/**
	 * The category byte from the AFP data; 0x01 is the only value mapped here.
	 */
	public final int mCode;

	private IOCAFunctionSetCategory(int code)
	{
		mCode = code;
		// Registration in the constructor makes the constant known to fromCode once the enum class
		// is loaded.
		EnumCodes.register(mCode, this);
	}

	/**
	 * Maps an AFP code to the corresponding {@link #IOCAFunctionSetCategory} instance.
	 * 
	 * @param code
	 *            The AFP code.
	 * @return The found instance (never <code>null</code>).
	 * @throws AFPEnumException
	 *             If no value can be determined for the AFP code.
	 */
	public static IOCAFunctionSetCategory fromCode(int code) throws AFPEnumException
	{
		return EnumCodes.getEnumInstance(code, IOCAFunctionSetCategory.class);
	}
}
