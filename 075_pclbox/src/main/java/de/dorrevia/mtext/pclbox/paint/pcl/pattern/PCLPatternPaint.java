/*
 * Turns a PCL pattern, a foreground color, a transparency flag and an additional transform into an
 * AWT texture paint. The AWT paint is created on the first request and reused after that. When it
 * creates its context, it applies the additional transform on top of the one supplied by the
 * graphics. The additional transform is copied both on the way in and on the way out. derive makes
 * a new paint with the same pattern and color but a different transform, and that paint builds its
 * own cache.
 */
package de.dorrevia.mtext.pclbox.paint.pcl.pattern;

import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.Objects;

import org.apache.xmlgraphics.java2d.paint.TexturePaintFiltered;

public final class PCLPatternPaint implements PCLBoxPainter.PCLBoxPaint
{
	private static final Rectangle2D MOCK_RECTANGLE_2D = new Rectangle();
	
	public final PCLPattern mPattern;
	public final Color mColor;
	public final boolean mIsTransparent;
	private final AffineTransform mAdditionalTransform;
	/**
	 * Stays null until the first getAWTPaint call, which fills it.
	 */
	private PCLPatternAWTPaint mAWTPaint = null;

	public PCLPatternPaint(PCLPattern pattern, Color color, boolean isTransparent,
			AffineTransform additionalTransform)
	{
		mPattern = pattern;
		mColor = color;
		mIsTransparent = isTransparent;
		mAdditionalTransform = new AffineTransform(additionalTransform);
	}

	public PCLPatternPaint derive(AffineTransform newAdditionalTransform)
	{
		return new PCLPatternPaint(mPattern, mColor, mIsTransparent, newAdditionalTransform);
	}

	public AffineTransform getAdditionalTransform()
	{
		return new AffineTransform(mAdditionalTransform);
	}

	@Override
	public PCLPatternAWTPaint getAWTPaint(double userUnitInPixels, RenderingHints renderingHints)
	{
		// The arguments are not used. The texture depends only on fields fixed at construction, so
		// one cached instance serves every call.
		if (mAWTPaint == null)
		{
			mAWTPaint = new PCLPatternAWTPaint();
		}

		return mAWTPaint;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (mPattern == null ? 0 : mPattern.hashCode());
		result = prime * result + (mColor == null ? 0 : mColor.hashCode());
		result = prime * result + (mIsTransparent ? 1231 : 1237);
		result = prime * result + (mAdditionalTransform == null ? 0 : mAdditionalTransform.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		PCLPatternPaint other = (PCLPatternPaint) obj;
		return Objects.equals(mPattern, other.mPattern) && Objects.equals(mColor, other.mColor)
				&& mIsTransparent == other.mIsTransparent
				&& Objects.equals(mAdditionalTransform, other.mAdditionalTransform);
	}

	@Override
	public String toString()
	{
		String inner = new StringBuilder("\npattern=")
				.append(mPattern)
				.append(",\ncolor=")
				.append(mColor)
				.append(",\nisTransparent=")
				.append(mIsTransparent)
				.append(",\nadditionalTransform=")
				.append(mAdditionalTransform)
				.toString()
				.replace("\n", "\n    ");

		return "PCLPatternPaint [" + inner + "\n]";
	}

	public final class PCLPatternAWTPaint extends TexturePaintFiltered
	{
		private PCLPatternAWTPaint()
		{
			// The anchor rectangle sizes one tile in user units from the pixel count and
			// resolution. Example: an 8 by 8 pattern at 300 by 300 gives 8 * 72 / 300 = 1.92 units
			// per side.
			super(mPattern.makeTexture(mColor, mIsTransparent),
					new Rectangle2D.Double(0, 0,
							mPattern.mWidth * 72 / (double) mPattern.mResolutionX,
							mPattern.mHeight * 72 / (double) mPattern.mResolutionY));
		}

		public PCLPatternPaint getPCLPatternPaint()
		{
			return PCLPatternPaint.this;
		}
		
		/**
		 * Replaces the given user bounds with an empty mock rectangle and applies the
		 * additional transform on top of the given transform.
		 */
		@Override
		public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
				Rectangle2D userBounds, AffineTransform xform, RenderingHints hints)
		{
			
			AffineTransform newTransform = new AffineTransform(xform);
			// Concatenating applies the additional transform to pattern coordinates before the
			// transform given by the graphics.
			newTransform.concatenate(mAdditionalTransform);
			return super.createContext(cm, deviceBounds, MOCK_RECTANGLE_2D, newTransform, hints);
		}
	}
}
