/*
 * Maps the header-format code of a PCL font descriptor to a constant; each constructor registers
 * its code with EnumCodes, and fromCode resolves a code through that same registry.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

public enum PCLFontHeaderFormat {
	PCL_BITMAP(0),

	INTELLIFONT_BOUND_SCALABLE(10),

	INTELLIFONT_UNBOUND_SCALABLE(11),

	TRUETYPE_SCALABLE(15),

	RESOLUTION_SPECIFIED_BITMAP(20);

	// TODO implement support for INTELLIFONT_UNBOUND_SCALABLE

	public final int mCode;

	private PCLFontHeaderFormat(final int code) {
		this.mCode = code;
		EnumCodes.register(mCode, this);
	}

	public static PCLFontHeaderFormat fromCode(final int code) throws PCLEnumException {
		return EnumCodes.getEnumInstance(code, PCLFontHeaderFormat.class);
	}
}
