/*
 * Provides a painter that takes every painting call and does nothing with it. Each method body is
 * empty, so transforms, logical operations, clip rectangles, shapes, glyphs and images are all
 * dropped, and none of the declared IOExceptions is ever thrown. It can be handed to any code that
 * needs a PCLBoxPainter when no output is wanted.
 */
package de.dorrevia.mtext.pclbox.paint.painters;

import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLPositionedCharacter;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLLogicalOperation;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

/** A PCLBoxPainter which discards anything. */
public enum DiscardPCLBoxPainter implements PCLBoxPainter
{
	/**
	 * The single shared instance; the enum holds no state, so one value serves every caller.
	 */
	INSTANCE;

	@Override
	public void setTransform(AffineTransform transform) throws IOException
	{
		// discard
	}

	@Override
	public void setLogicalOperation(PCLLogicalOperation logicalOperation)
	{
		// discard
	}

	@Override
	public void setClipRect(Rectangle2D clipRect) throws IOException
	{
		// discard
	}

	@Override
	public void draw(Shape path, Color color, PCLBoxStroke pclBoxStroke) throws IOException
	{
		// discard
	}

	@Override
	public void fill(Shape path, PCLBoxPaint pclBoxPaint) throws IOException
	{
		// discard
	}

	@Override
	public void drawGlyphVector(List<PCLPositionedCharacter> glyphVector, PCLBoxPaint texturePaint, Color strokeColor)
			throws IOException
	{
		// discard
	}

	@Override
	public void drawImage(BufferedImage image, AffineTransform transform, PCLBoxPaint paint) throws IOException
	{
		// discard
	}

	@Override
	public String toString()
	{
		// Returns the class name rather than the enum constant name.
		return DiscardPCLBoxPainter.class.getName();
	}
}
