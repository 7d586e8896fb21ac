/*
 * A Paint that fills with hatch lines whose direction comes from a BrushStyle, repeated on a cell
 * of given offset and size in user space. createContext builds a Context that maps the cell
 * through the device transform and draws the lines into a fresh raster for each requested region,
 * using the given colour model or a two-entry indexed one. toTexture draws a single cell in device
 * space and maps its box back to user space, giving a TexturePaint for the XML Graphics texture
 * conversion.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.BrushStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import org.apache.xmlgraphics.java2d.paint.ITextureConvertiblePaint;

public class HatchPatternPaint implements ITextureConvertiblePaint {
	/**
	 * The cell's device-space anchor is fixed at construction; getRaster then draws in cell units,
	 * so one step in its loops is one cell.
	 */
	private class Context implements PaintContext {
		private final ColorModel mColorModel;
		private final AffineTransform mAt;
		private final int mAnchorX;
		private final int mAnchorY;
		private final int mAnchorWidth;
		private final int mAnchorHeight;

		public Context(ColorModel colorModel, AffineTransform at) {
			if (colorModel == null) {
				// With no colour model given, a one-bit, two-entry palette is built whose second
				// entry is the paint colour.
				byte[] red = new byte[] { (byte) 0xff, (byte) mColor.getRed() };
				byte[] green = new byte[] { (byte) 0xff, (byte) mColor.getGreen() };
				byte[] blue = new byte[] { (byte) 0xff, (byte) mColor.getBlue() };
				colorModel = new IndexColorModel(1, 2, red, green, blue);
			}
			mColorModel = colorModel;
			mAt = at;
			// The user-space cell is transformed and its bounding box rounded to whole pixels.
			// Example: a 4x4 cell at (1,1) under scale 2 gives anchor (2,2) and width 8.
			Rectangle2D anchor = new Rectangle2D.Double(mShiftX, mShiftY, mWidth, mHeight);
			anchor = mAt.createTransformedShape(anchor).getBounds2D();
			mAnchorX = (int) Math.round(anchor.getMinX());
			mAnchorY = (int) Math.round(anchor.getMinY());
			mAnchorWidth = (int) Math.round(anchor.getWidth());
			// Rounded width plus the rounded height-minus-width difference. A square cell always
			// gets equal sides; width 2.5 and height 3.0 give 3 and 4.
			mAnchorHeight = mAnchorWidth + (int) Math.round(anchor.getHeight() - anchor.getWidth());
		}

		public int getAnchorX() {
			return mAnchorX;
		}

		public int getAnchorY() {
			return mAnchorY;
		}

		public int getAnchorWidth() {
			return mAnchorWidth;
		}

		public int getAnchorHeight() {
			return mAnchorHeight;
		}

		@Override
		public void dispose() {
		}

		@Override
		public ColorModel getColorModel() {
			return mColorModel;
		}

		@Override
		public WritableRaster getRaster(int x, int y, int w, int h) {
			// Cell indices covering the region, widened by one cell on each side. Division
			// truncates toward zero, and that margin still covers a region before the anchor.
			// Example: x 0, anchor 2 and width 8 give (0-2)/8=0 and minX -1, the cell from -6 to 1
			// that contains x.
			int minX = (x - mAnchorX) / mAnchorWidth - 1;
			int minY = (y - mAnchorY) / mAnchorHeight - 1;
			int maxX = (x + w - mAnchorX) / mAnchorWidth + 1;
			int maxY = (y + h - mAnchorY) / mAnchorHeight + 1;
			// The raster is exactly w by h and filled white before the lines are drawn, then
			// translated so the anchor lands at its device position and scaled so that one unit is
			// one cell.
			WritableRaster raster = mColorModel.createCompatibleWritableRaster(w, h);
			BufferedImage image = new BufferedImage(mColorModel, raster, false, null);
			Graphics2D g2d = image.createGraphics();
			g2d.setColor(Color.WHITE);
			g2d.fillRect(0, 0, w, h);
			g2d.translate(mAnchorX - x, mAnchorY - y);
			g2d.scale(mAnchorWidth, mAnchorHeight);
			// Set after the scale, so the width is in cell units; 0.1 draws a tenth of a cell.
			g2d.setStroke(new BasicStroke(mLineWidth));
			g2d.setColor(mColor);

			// Directions 0 and 2 draw one line through each cell's middle. Diagonals keep x+y (1)
			// or x-y (3) constant and step i over every value the index range allows. Any other
			// direction leaves the raster white.
			switch (mBrushStyle.getDir()) {
			case 0: // horizontal lines
				for (int i = minY; i <= maxY; i++)
					g2d.draw(new Line2D.Double(minX, i + 0.5, maxX, i + 0.5));
				break;
			case 1: // diagonal lines
				for (int i = minX + minY; i <= maxX + maxY; i++)
					g2d.draw(new Line2D.Double(i - minY, minY, i - maxY, maxY));
				break;
			case 2: // vertical lines
				for (int i = minX; i <= maxX; i++)
					g2d.draw(new Line2D.Double(i + 0.5, minY, i + 0.5, maxY));
				break;
			case 3: // diagonal lines in the other direction
				for (int i = minX - maxY; i <= maxX - minY; i++)
					g2d.draw(new Line2D.Double(i + minY, minY, i + maxY, maxY));
				break;
			case 4: // horizontal and vertical lines
				for (int i = minY; i <= maxY; i++)
					g2d.draw(new Line2D.Double(minX, i + 0.5, maxX, i + 0.5));
				for (int i = minX; i <= maxX; i++)
					g2d.draw(new Line2D.Double(i + 0.5, minY, i + 0.5, maxY));
				break;
			case 5: // both diagonal directions
				for (int i = minX + minY; i <= maxX + maxY; i++)
					g2d.draw(new Line2D.Double(i - minY, minY, i - maxY, maxY));
				for (int i = minX - maxY; i <= maxX - minY; i++)
					g2d.draw(new Line2D.Double(i + minY, minY, i + maxY, maxY));
				break;
			default:
				break;
			}

			g2d.dispose();
			return image.getRaster();
		}

	}
	private final BrushStyle mBrushStyle;
	private final float mLineWidth;
	private final Color mColor;
	private final double mShiftX;
	private final double mShiftY;
	private final double mWidth;
	private final double mHeight;

	public HatchPatternPaint(BrushStyle brushStyle, float lineWidth, Color color, double shiftX, double shiftY, double width,
			double height) {
		mBrushStyle = brushStyle;
		mLineWidth = lineWidth;
		mColor = color;
		mShiftX = shiftX;
		mShiftY = shiftY;
		mWidth = width;
		mHeight = height;
	}

	@Override
	public int getTransparency() {
		// Every raster is filled white before drawing, so no pixel is transparent.
		return Transparency.OPAQUE;
	}

	@Override
	public Context createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
			RenderingHints hints) {
		// Device bounds, user bounds and hints are ignored; only the colour model and the
		// transform shape the context.
		return new Context(cm, xform);
	}

	public TexturePaint toTexture(ColorModel colorModel, AffineTransform at, int subSampling) {
		// Copied so the caller's transform is not changed, then scaled so the cell is drawn at
		// subSampling times the resolution. Example: a 4x4 cell at (1,1) with an identity
		// transform and subSampling 2 gives an 8x8 image whose inverse-mapped anchor is again 4x4
		// at (1,1).
		at = new AffineTransform(at);
		at.scale(subSampling, subSampling);
		Context context = createContext(colorModel, null, null, at, null);
		WritableRaster raster = context.getRaster(context.getAnchorX(), context.getAnchorY(), context.getAnchorWidth(),
				context.getAnchorHeight());
		ColorModel resultColorModel = context.getColorModel();
		BufferedImage image = new BufferedImage(resultColorModel, raster, false, null);
		Rectangle2D anchor = new Rectangle2D.Double(context.getAnchorX(), context.getAnchorY(), context.getAnchorWidth(),
				context.getAnchorHeight());
		try {
			AffineTransform atInverse = at.createInverse();
			anchor = atInverse.createTransformedShape(anchor).getBounds2D();
		} catch (NoninvertibleTransformException e) {
			throw new IllegalArgumentException("Non-invertible transform passed to HatchPatternPaint.toTexture().", e);
		}
		return new TexturePaint(image, anchor);
	}
}
