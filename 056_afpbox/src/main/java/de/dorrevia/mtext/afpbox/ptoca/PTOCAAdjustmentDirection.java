/*
 * Lists the two intercharacter adjustment directions with their numeric codes and maps a code back
 * to its constant.
 */
package de.dorrevia.mtext.afpbox.ptoca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * PTOCA adjustment directions.
 */
public enum PTOCAAdjustmentDirection {
	POSITIVE(0x00),

	NEGATIVE(0x01);

	public final int mCode;

	private PTOCAAdjustmentDirection(int code) {
		mCode = code;

		// Registering each constant in its constructor is what lets fromCode look it up by code
		// through EnumCodes.
		EnumCodes.register(mCode, this);
	}

	public static PTOCAAdjustmentDirection fromCode(int code) throws AFPEnumException {
		return EnumCodes.getEnumInstance(code, PTOCAAdjustmentDirection.class);
	}
}
