package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

/**
 * Read from byte 70 only for TrueType headers. Bitmap descriptors leave it null, and build()
 * allows that only for bitmap formats.
 */
public enum PCLFontScalingTechnology {
	INTELLIFONT(0),
	TRUETYPE(1);

	public final int mCode;

	private PCLFontScalingTechnology(final int code) {
		this.mCode = code;
		EnumCodes.register(mCode, this);
	}

	/**
	 * @param code Descriptor-byte of the object being parsed.
	 * @return The constant associated with the input integer.
	 * @throws PCLEnumException If code doesn't match any PCLFontScalingTechnology constant.
	 */
	public static PCLFontScalingTechnology fromCode(final int code) throws PCLEnumException {
		return EnumCodes.getEnumInstance(code, PCLFontScalingTechnology.class);
	}
}
