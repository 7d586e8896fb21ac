package de.dorrevia.mtext.afpbox.ioca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Selects the kind of information (recording or compression algorithm) supplied by the external algorithm specification
 * (the parameters supplied in the X'7F' triplet are interpreted accordingly).
 *
 */
public enum IOCAAlgorithmType
{
	/**
	 * Recording Algorithm.
	 */
	RECORDING_ALGORITHM(0x00),

	/**
	 * Compression Algorithm.
	 */
	COMPRESSION_ALGORITHM(0x10);

	/**
	 * The code as it appears in the AFP data, 0x00 or 0x10 here.
	 */
	public final int mCode;

	private IOCAAlgorithmType(int code)
	{
		mCode = code;
		// Registration in the constructor makes every constant known to fromCode as soon as the
		// enum class is loaded.
		EnumCodes.register(mCode, this);
	}

	/**
	 * Maps an AFP code to the corresponding {@link #IOCAAlgorithmType} instance.
	 * 
	 * @param code
	 *            The AFP code.
	 * @return The found instance (never <code>null</code>).
	 * @throws AFPEnumException
	 *             If no value can be determined for the AFP code.
	 */
	public static IOCAAlgorithmType fromCode(int code) throws AFPEnumException
	{
		return EnumCodes.getEnumInstance(code, IOCAAlgorithmType.class);
	}
}
