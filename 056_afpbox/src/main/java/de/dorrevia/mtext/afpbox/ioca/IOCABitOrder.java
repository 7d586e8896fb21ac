package de.dorrevia.mtext.afpbox.ioca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Bit order of the image data, selected by the AFP code 0x00 or 0x01.
 */
public enum IOCABitOrder
{
	LEFT_TO_RIGHT(0x00),

	RIGHT_TO_LEFT(0x01);

	public final int mCode;

	private IOCABitOrder(int code)
	{
		mCode = code;
		// Registration in the constructor makes both constants known to fromCode once the enum
		// class is loaded.
		EnumCodes.register(mCode, this);
	}

	/**
	 * Maps an AFP code to the corresponding {@link #IOCABitOrder} instance.
	 * 
	 * @param code
	 *        The AFP code.
	 * @return The found instance (never <code>null</code>).
	 * @throws AFPEnumException
	 *         If no value can be determined for the AFP code.
	 */
	public static IOCABitOrder fromCode(int code) throws AFPEnumException
	{
		return EnumCodes.getEnumInstance(code, IOCABitOrder.class);
	}
}
