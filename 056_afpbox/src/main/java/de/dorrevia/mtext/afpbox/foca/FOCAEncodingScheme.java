package de.dorrevia.mtext.afpbox.foca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Encoding scheme of a code page, as given in the optional last field of the Code Page Descriptor.
 */
public enum FOCAEncodingScheme {
	/** No encoding scheme specified */
	NO_ENCODING_SCHEME(0x0000),
	/** Single-byte, PC data */
	PC_DATA_SINGLE_BYTE(0x2100),
	/** Double-byte, PC data */
	PC_DATA_DOUBLE_BYTE(0x2200),
	/** Single-byte, PC display */
	PC_DISPLAY_SINGLE_BYTE(0x3100),
	/** Single-byte, EBCDIC presentation */
	EBCDIC_SINGLE_BYTE(0x6100),
	/** Double-byte, EBCDIC presentation */
	EBCDIC_DOUBLE_BYTE(0x6200),
	/** Double-byte, UCS presentation */
	UCS_PRESENTATION_DOUBLE_BYTE(0x8200);

	public final int mCode;

	FOCAEncodingScheme(int code) {
		mCode = code;
		EnumCodes.register(mCode, this);
	}

	public static FOCAEncodingScheme fromCode(int code) throws AFPEnumException {
		return EnumCodes.getEnumInstance(code, FOCAEncodingScheme.class);
	}
}
