/*
 * Lists character data classes with their numeric codes. Each constant registers its code with
 * EnumCodes as it is constructed, and fromCode resolves a code back to its constant through that
 * registry.
 */
package de.dorrevia.mtext.pclbox.paint.fonts;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

public enum PCLCharacterDataClass
{
	BITMAP(1),
	COMPRESSED_BITMAP(2),
	CONTOUR(3),
	COMPOUND_CONTOUR(4),
	TRUETYPE_SCALABLE(15);


	public final int mCode;


	PCLCharacterDataClass(int code)
	{
		mCode = code;
		EnumCodes.register(mCode, this);
	}


	public static PCLCharacterDataClass fromCode(int code) throws PCLEnumException
	{
		return EnumCodes.getEnumInstance(code, PCLCharacterDataClass.class);
	}
}
