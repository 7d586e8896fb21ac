package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

/**
 * Read from descriptor byte 13. Any value other than 0 or 1 makes fromFontHeaderData fail with
 * PCLEnumException.
 */
public enum PCLFontSpacing {
	FIXED(0),
	PROPORTIONAL(1);

	public final int mCode;

	private PCLFontSpacing(final int code) {
		this.mCode = code;
		EnumCodes.register(mCode, this);
	}

	/**
	 * @param code Descriptor-byte of the object being parsed.
	 * @return The constant associated with the input integer.
	 * @throws PCLEnumException If code doesn't match any PCLFontSpacing constant.
	 */
	public static PCLFontSpacing fromCode(final int code) throws PCLEnumException {
		return EnumCodes.getEnumInstance(code, PCLFontSpacing.class);
	}
}
