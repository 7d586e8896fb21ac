/*
 * Maps the direction byte of a temporary baseline move to a constant. Each constant registers its
 * code with EnumCodes when it is created, and fromCode looks it up there.
 */
package de.dorrevia.mtext.afpbox.ptoca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

public enum PTOCATemporaryBaselineMoveDirection 
{
	NO_CHANGE(0x00),
	RETURN(0x01),
	SUBSCRIPT(0x02),
	SUPERSCRIPT(0x03);
	
	public final int mCode;
	
	private PTOCATemporaryBaselineMoveDirection(int code)
	{
		mCode = code;
		EnumCodes.register(mCode, this);
	}
	
	public static PTOCATemporaryBaselineMoveDirection fromCode(int code) throws AFPEnumException 
	{
		return
			EnumCodes.getEnumInstance(code, PTOCATemporaryBaselineMoveDirection.class);
	}
}
