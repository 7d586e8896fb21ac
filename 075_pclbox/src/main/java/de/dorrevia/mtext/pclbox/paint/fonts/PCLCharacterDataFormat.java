/*
 * Lists character data formats with their numeric codes, registered with EnumCodes as each
 * constant is built so that fromCode can resolve a code. PCLSoftFontBuilder checks the first byte
 * of every character block against one of these.
 */
package de.dorrevia.mtext.pclbox.paint.fonts;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

public enum PCLCharacterDataFormat
{
	LASERJET_FAMILY(4),
	INTELLIFONT_SCALABLE(10),
	TRUETYPE_SCALABLE(15);


	public final int mCode;


	PCLCharacterDataFormat(int code)
	{
		mCode = code;
		EnumCodes.register(mCode, this);
	}


	public static PCLCharacterDataFormat fromCode(int code) throws PCLEnumException
	{
		return EnumCodes.getEnumInstance(code, PCLCharacterDataFormat.class);
	}
}
