/*
 * Pairs a font color and a background color as a hash-map key, with equality and hash code taken
 * from both colors.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

/**
 * Class for using font- and background-color as key object in hash maps.
 */

public class FontColorKey
{
	private Color keyFontColor;
	private Color keyBgColor;
	
	public FontColorKey(Color pFontColor, Color pBgColor)
	{
		keyFontColor = pFontColor;
		keyBgColor = pBgColor;
	}
	public Color getFontColor()
	{
		return keyFontColor;
	}
	public Color getBgColor()
	{
		return keyBgColor;
	}
	@Override
	public boolean equals(Object pKey)
	{
		if(pKey instanceof FontColorKey)
		{
			// Both colors of the other key must be non-null, since equals is called on them.
			return ((FontColorKey)pKey).getFontColor().equals(keyFontColor) && ((FontColorKey)pKey).getBgColor().equals(keyBgColor);
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public int hashCode()
	{
		int hash1 = keyFontColor.hashCode();
		// Shifting left by 24 keeps only the low 8 bits of the background hash; e.g. background
		// hash 0x1 and font hash 0x10 give 0x01000010.
		int hash2 = keyBgColor.hashCode() << 24;
		int hash = hash1 | hash2;
		return hash;
	}
}
