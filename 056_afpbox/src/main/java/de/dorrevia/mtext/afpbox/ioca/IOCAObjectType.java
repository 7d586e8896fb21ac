package de.dorrevia.mtext.afpbox.ioca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

public enum IOCAObjectType
{
	/**
	 * 0xFF is the only object type code; any other code makes fromCode throw.
	 */
	IOCA_IMAGE_OBJECT(0xFF);

	public final int mCode;

	private IOCAObjectType(int code)
	{
		mCode = code;
		// Registration in the constructor makes the constant known to fromCode once the enum class
		// is loaded.
		EnumCodes.register(mCode, this);
	}

	/**
	 * Maps an AFP code to the corresponding {@link #IOCAObjectType} instance.
	 * 
	 * @param code
	 *        The AFP code.
	 * @return The found instance (never <code>null</code>).
	 * @throws AFPEnumException
	 *         If no value can be determined for the AFP code.
	 */
	public static IOCAObjectType fromCode(int code) throws AFPEnumException
	{
		return EnumCodes.getEnumInstance(code, IOCAObjectType.class);
	}
}
