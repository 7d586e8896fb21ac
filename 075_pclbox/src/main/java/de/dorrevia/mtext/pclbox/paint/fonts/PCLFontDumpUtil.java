/*
 * Renders one glyph of a font black on white into an image sized to its bounding box and turns
 * that image into ASCII art text.
 */
package de.dorrevia.mtext.pclbox.paint.fonts;

import de.dorrevia.mtext.pclbox.internal.asciiart.ASCIIArt;
import de.dorrevia.mtext.pclbox.paint.fonts.bitmap.PCLBitmapSoftFont;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class PCLFontDumpUtil
{
	private static final float SCALABLE_POINT_SIZE = 327.68f;


	private PCLFontDumpUtil()
	{
	}


	/**
	 * Returns the text null, no bounding box or no glyph shape when the font lacks that piece.
	 * Bitmap glyphs are drawn at half size with a cell width of 1. Other glyphs go through the
	 * descriptor's font transform at SCALABLE_POINT_SIZE with a cell width of 4.
	 */
	public static String glyphToASCIIArt(PCLFont font, int codepoint) throws IOException
	{
		PCLFont.PCLCharacterDefinition characterDefinition = font.getCharacterDefinition(codepoint);
		if (characterDefinition == null)
			return "null";

		boolean isBitmapFont = (characterDefinition instanceof PCLBitmapSoftFont.PCLBitmapCharacterDefinition);

		AffineTransform transform;
		if (isBitmapFont)
		{
			transform = AffineTransform.getScaleInstance(0.5, 0.5);
		}
		else
		{
			PCLFontDescriptor fontDescriptor = font.getFontDescriptor();
			transform = fontDescriptor.getFontTransform(SCALABLE_POINT_SIZE);
		}

		int cellWidth = (isBitmapFont ? 1 : 4);

		Rectangle2D boundingBox = characterDefinition.getBoundingBox();
		if (boundingBox == null)
			return "no bounding box";
		// The box is transformed before the image is sized, so the image matches the glyph at its
		// drawn scale.
		boundingBox = transform.createTransformedShape(boundingBox).getBounds2D();

		// Sizes round up and never drop below one pixel, so a thin or empty glyph still gives a
		// valid image; a transformed box of 10.2 by 0.3 gives 11 by 1 pixels.
		BufferedImage image = new BufferedImage((int)Math.max(1, Math.ceil(boundingBox.getWidth())),
                                                (int)Math.max(1, Math.ceil(boundingBox.getHeight())),
                                                BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		try
		{
			g2d.setColor(Color.WHITE);
			g2d.fillRect(0, 0, image.getWidth(), image.getHeight());

			g2d.setColor(Color.BLACK);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			// Translating before transforming means the glyph is scaled first and then shifted, so
			// the box's top-left corner lands at pixel 0, 0.
			g2d.translate(-boundingBox.getX(), -boundingBox.getY());
			g2d.transform(transform);

			Shape glyphShape = characterDefinition.getGlyphShape();
			// This early return still runs the finally block, so the graphics context is disposed.
			if (glyphShape == null)
				return "no glyph shape";

			g2d.fill(glyphShape);
		}
		finally
        {
			g2d.dispose();
	    }

		// The height argument is twice cellWidth: 1 and 2 for bitmaps, 4 and 8 otherwise.
		return new ASCIIArt().encodeImage(image, cellWidth, cellWidth * 2, true);
	}
}
