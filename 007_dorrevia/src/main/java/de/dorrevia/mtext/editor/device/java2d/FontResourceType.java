/*
 * Font formats, each with the numeric type code passed to AWTFontUtil.createFont.
 */
package de.dorrevia.mtext.editor.device.java2d;

public enum FontResourceType
{
	NOT_FOUND(-1),
	TTF(1),
	OTF(1),
	TYPE1(0);

	public final int awtFontUtilType;

	FontResourceType(int awtFontType)
	{
		this.awtFontUtilType = awtFontType;
	}

	/**
	 * Code 1 is shared by TTF and OTF and maps back to OTF; -1 and any other code throw
	 * IllegalArgumentException.
	 */
	public static FontResourceType fromAwtUtilType(int type)
	{
		switch (type)
		{
			case 0:
				return TYPE1;

			case 1:
				return OTF;

			default:
				throw new IllegalArgumentException("Invalid font type");
		}
	}
}
