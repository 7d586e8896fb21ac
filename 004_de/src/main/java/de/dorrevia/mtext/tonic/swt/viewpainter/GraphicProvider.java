/*
 * Owns the AWT image and Graphics2D that all painters draw into, sized to the pixel clip rectangle
 * and pre-filled with the background colour. convertImageToSWT copies the pixels row by row into
 * 24-bit SWT ImageData.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;

class GraphicProvider
{
	/**
	 * These masks match the TYPE_INT_RGB pixel layout, so int pixels copy into the SWT data
	 * unchanged.
	 */
	private static final PaletteData PALETTE_DATA = new PaletteData(0xFF0000, 0xFF00, 0xFF);

	private final BufferedImage mBufferedImage;
	private final Graphics2D mG2D;

	private final Rectangle mClipRectPx;

	public GraphicProvider(Rectangle clipRectPx, Color backgroundColor)
	{
		mClipRectPx = clipRectPx;

		// Only the width and height are used, so image pixel (0,0) is the clip origin and painters
		// must subtract clip.x and clip.y; a zero or negative size makes BufferedImage throw
		// IllegalArgumentException.
		mBufferedImage = new BufferedImage(mClipRectPx.width, mClipRectPx.height, BufferedImage.TYPE_INT_RGB);
		mG2D = mBufferedImage.createGraphics();
		mG2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		mG2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		mG2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		mG2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
		mG2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		mG2D.setColor(backgroundColor);
		mG2D.fillRect(0, 0, clipRectPx.width, clipRectPx.height);
	}

	public Graphics2D getG2D()
	{
		return mG2D;
	}

	public Rectangle getClipRectPx()
	{
		return mClipRectPx;
	}

	protected ImageData convertImageToSWT()
	{
		return convertImageToSWT(mBufferedImage);
	}

	private ImageData convertImageToSWT(BufferedImage srcImage)
	{
		int srcWidth = srcImage.getWidth();
		ImageData swtImageData = new ImageData(srcWidth, srcImage.getHeight(), 24, PALETTE_DATA);
		int[] buff = null;
		Raster raster = srcImage.getData();
		for (int y = 0; y < srcImage.getHeight(); y++)
		{
			// The first call allocates an int array of srcWidth entries from null, and later rows
			// reuse it.
			buff = (int[]) raster.getDataElements(0, y, srcWidth, 1, buff);
			swtImageData.setPixels(0, y, srcWidth, buff, 0);
		}
		return swtImageData;
	}
}
