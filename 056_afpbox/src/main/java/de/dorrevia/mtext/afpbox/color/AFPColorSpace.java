/*
 * Lists MO:DCA color space types with their numeric codes. Each constant registers its code in
 * EnumCodes as the enum initializes, so fromCode can map a code read from data back to the
 * constant.
 */
package de.dorrevia.mtext.afpbox.color;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Color space types as described in the MO:DCA Reference.
 */
public enum AFPColorSpace
{
	RGB                    (0x01),
	YCrCb                  (0x02),
	CMYK                   (0x04),
	HIGHLIGHT              (0x06),
	/** CIE L*a*b* color space (CIELAB) */
	CIELAB                 (0x08),
	YCbCr                  (0x12),
	STANDARD_OCA           (0x40)
	;
	
	
	public final int mCode;
	
	
	private AFPColorSpace(int code)
	{
		mCode = code;
		EnumCodes.register(mCode, this);
	}
	
	public static AFPColorSpace fromCode(int code)
			throws AFPEnumException
	{
		return EnumCodes.getEnumInstance(code, AFPColorSpace.class);
	}
}
