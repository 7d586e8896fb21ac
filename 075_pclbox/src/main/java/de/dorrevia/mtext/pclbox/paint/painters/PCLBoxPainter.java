package de.dorrevia.mtext.pclbox.paint.painters;

import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLPositionedCharacter;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLLogicalOperation;

import java.awt.Color;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

/** 
 * Prints a canvas by painting shapes, glyph vectors and images.
 */
public interface PCLBoxPainter
{
	/**
	 * Resolved only when painting, given the current pixels per user unit and the painter's
	 * rendering hints.
	 */
	public static interface PCLBoxPaint
	{
		public Paint getAWTPaint(double userUnitInPixels, RenderingHints renderingHints);
	}

	/**
	 * Builds the AWT stroke for one path, given that path and the current pixels per user unit.
	 */
	public static interface PCLBoxStroke
	{
		public Stroke getAWTStroke(
				Shape path, double userUnitInPixels, RenderingHints renderingHints);
	}

	/**
	 * The transform maps user coordinates to the reference coordinate system.
	 */
	public void setTransform(AffineTransform transform) throws IOException;

	/**
	 * The operation stays in effect for the painting calls that follow.
	 */
	public void setLogicalOperation(PCLLogicalOperation logicalOperation);

	/**
	 * The clip is given in the current user coordinates.
	 */
	public void setClipRect(Rectangle2D clipRect) throws IOException;

	public void draw(Shape path, Color color, PCLBoxStroke stroke) throws IOException;

	public void fill(Shape path, PCLBoxPaint pclBoxPaint) throws IOException;

	/**
	 * Paints the glyph vector, filled with the texture paint and/or stroked with the stroke color.
	 * 
	 * @param glyphVector The glyph vector.
	 * @param texturePaint The paint for filling; may be {@code null}.
	 * @param strokeColor The color for stroking; may be {@code null}.
	 * @throws IOException If an I/O error occurs.
	 */
	public void drawGlyphVector(List<PCLPositionedCharacter> glyphVector, PCLBoxPaint texturePaint, Color strokeColor)
			throws IOException;

	/**
	 * Paints the image.
	 * 
	 * @param image The image.
	 * @param transform The transform to apply to the image.
	 * @param pattern The paint used when merging the image.
	 * @throws IOException If an I/O error occurs.
	 */
	public void drawImage(BufferedImage image, AffineTransform transform, PCLBoxPaint pattern) throws IOException;
}
