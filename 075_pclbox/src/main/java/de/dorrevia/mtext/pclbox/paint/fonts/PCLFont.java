/*
 * Describes a font as a descriptor plus a set of codepoints. Each codepoint can yield a character
 * definition carrying an x delta, a bounding box and a glyph outline.
 */
package de.dorrevia.mtext.pclbox.paint.fonts;

import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;

import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.util.Set;

public interface PCLFont
{
	PCLFont cloneLiveInstance();

	PCLFontDescriptor getFontDescriptor();

	Set<Integer> getCodepoints();

	PCLCharacterDefinition getCharacterDefinition(int codepoint) throws IOException;


	public static interface PCLCharacterDefinition
	{
		int getDeltaX();

		Rectangle getBoundingBox();

		Shape getGlyphShape();
	}
}
