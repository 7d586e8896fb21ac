/*
 * Immutable pair of a font data stream and its format; Java2DFontManager checks the type, then
 * creates the font from the stream and closes it.
 */
package de.dorrevia.mtext.editor.device.java2d;

import java.io.InputStream;

public class FontResource
{
	private final InputStream mStream;
	private final FontResourceType mFontType;

	public FontResource(InputStream stream, FontResourceType fontType)
	{
		mStream = stream;
		mFontType = fontType;
	}

	public InputStream getStream()
	{
		return mStream;
	}

	public FontResourceType getFontType()
	{
		return mFontType;
	}
}
