package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

public enum PCLFontOrientation {
	PORTRAIT(0),
	LANDSCAPE(1),
	REVERSE_PORTRAIT(2),
	REVERSE_LANDSCAPE(3);

	public final int mCode;
	/**
	 * This reuses the code, so each constant's number also serves as its quadrant count. Changing
	 * a code changes the rotation derived from it.
	 */
	public final int mQuadrantsCCW;

	private PCLFontOrientation(final int code) {
		this.mCode = code;
		this.mQuadrantsCCW = code;
		EnumCodes.register(mCode, this);
	}

	/**
	 * @param code Descriptor-byte of the object being parsed.
	 * @return The constant associated with the input integer.
	 * @throws PCLEnumException If code doesn't match any PCLFontOrientation constant.
	 */
	public static PCLFontOrientation fromCode(final int code) throws PCLEnumException {
		return EnumCodes.getEnumInstance(code, PCLFontOrientation.class);
	}
}
