package de.dorrevia.mtext.afpbox.ioca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Area to which a specific color is applied.
 *
 */
public enum IOCAApplicabilityArea
{
	/**
	 * Color applies to the foreground of a rectangular area that has the size of the template (including the image
	 * padding rows and columns at the left and top sides of the template).
	 */
	FOREGROUND(0x00);

	/**
	 * The code as it appears in the AFP data; 0x00 is the only value mapped here.
	 */
	public final int mCode;

	private IOCAApplicabilityArea(int code)
	{
		mCode = code;
		// Registration in the constructor makes the constant known to fromCode once the enum class
		// is loaded.
		EnumCodes.register(mCode, this);
	}

	/**
	 * Maps an AFP code to the corresponding {@link #IOCAApplicabilityArea} instance.
	 * 
	 * @param code
	 *            The AFP code.
	 * @return The found instance (never <code>null</code>).
	 * @throws AFPEnumException
	 *             If no value can be determined for the AFP code.
	 */
	public static IOCAApplicabilityArea fromCode(int code) throws AFPEnumException
	{
		return EnumCodes.getEnumInstance(code, IOCAApplicabilityArea.class);
	}
}
