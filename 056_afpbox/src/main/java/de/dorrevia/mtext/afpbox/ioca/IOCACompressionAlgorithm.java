package de.dorrevia.mtext.afpbox.ioca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Mode of image data compression used to encode an image datafield. Supported algorithm values depend upon the
 * supported IOCA function set, and upon device capability.
 *
 */
public enum IOCACompressionAlgorithm
{
	/**
	 * A symbolic value of X'01' in this parameter identifies the algorithm as ‘IBM MMR’. This compression algorithm
	 * uses a two-dimensional decoding procedure that is based on the MH, the MR, and the MMR algorithms. The designation
	 * ‘IBM MMR’ (vectors byte-swapped or not) encompasses the two phases present in the compression of the image data.
	 */
	IBM_MMR(0x01),

	/**
	 * A symbolic value of X'03' in this parameter identifies the algorithm as ‘No Compression’. Each bit of the input
	 * data, following specified fields, maps directly to an image pel. No enclosing parameters are specified.
	 */
	NO_COMPRESSION(0x03),

	/**
	 * A symbolic value of X'06' in this parameter identifies the algorithm as ‘RL4’.
	 */
	RL4(0x06),

	/**
	 * A symbolic value of X'08' in this parameter identifies the algorithm as ‘ABIC’.
	 */
	ABIC(0x08),

	/**
	 * A symbolic value of X'09' in this parameter identifies the algorithm as ‘TIFF algorithm 2’.
	 */
	TIFF_ALGORITHM_2(0x09),

	/**
	 * A symbolic value of X'0A' in this parameter identifies the algorithm as ‘concatenated ABIC’.
	 */
	CONCATENATED_ABIC(0x0A),

	/**
	 * A symbolic value of X'0B' in this parameter identifies the algorithm as ‘color compression (OS/2)’.
	 */
	COLOR_COMPRESSION_OS2(0x0B),

	/**
	 * A symbolic value of X'0C' in this parameter identifies the algorithm as ‘TIFF PackBits’.
	 */
	TIFF_PACKBITS(0x0C),

	/**
	 * A symbolic value of X'0D' in this parameter identifies the algorithm as ‘TIFF LZW’.
	 */
	TIFF_LZW(0x0D),

	/**
	 * A symbolic value of X'20' in this parameter identifies the algorithm as ‘Solid Fill Rectangle’.
	 */
	SOLID_FILL_RECTANGLE(0x20),

	/**
	 * A symbolic value of X'80' in this parameter identifies the algorithm as ‘ITU-T G3 MH modified Huffman’.
	 */
	G3_MH_MODIFIED_HUFFMAN(0x80),

	/**
	 * A symbolic value of X'81' in this parameter identifies the algorithm as ‘ITU-T G3 MH modified READ’.
	 */
	G3_MH_MODIFIED_READ(0x81),

	/**
	 * A symbolic value of X'82' in this parameter identifies the algorithm as ‘ITU-T G4 MMR’.
	 */
	G4_MMR(0x82),

	/**
	 * A symbolic value of X'83' in this parameter identifies the algorithm as ‘JPEG algorithms’.
	 */
	JPEG_ALGORITHMS(0x83),

	/**
	 * A symbolic value of X'84' in this parameter identifies the algorithm as ‘JBIG2’.
	 */
	JBIG2(0x84),

	/**
	 * A symbolic value of X'FE' in this parameter identifies the algorithm as ‘User-Defined Algorithm Specification’.
	 */
	USER_DEFINED_ALGORITHM_SPECIFICATION(0xFE);

	/**
	 * The single-byte value from the AFP data, e.g. 0x82 for G4_MMR and 0x03 for NO_COMPRESSION.
	 */
	public final int mCode;

	private IOCACompressionAlgorithm(int code)
	{
		mCode = code;
		// Registration in the constructor makes every constant known to fromCode once the enum
		// class is loaded; a new algorithm needs only a new constant with its code.
		EnumCodes.register(mCode, this);
	}

	/**
	 * Maps an AFP code to the corresponding {@link #IOCACompressionAlgorithm} instance.
	 * 
	 * @param code
	 *        The AFP code.
	 * @return The found instance (never <code>null</code>).
	 * @throws AFPEnumException
	 *         If no value can be determined for the AFP code.
	 */
	public static IOCACompressionAlgorithm fromCode(int code) throws AFPEnumException
	{
		// Codes that are not listed here, such as 0x02 or 0x07, raise AFPEnumException instead of
		// returning null, so callers must handle it for unexpected data.
		return EnumCodes.getEnumInstance(code, IOCACompressionAlgorithm.class);
	}
}
