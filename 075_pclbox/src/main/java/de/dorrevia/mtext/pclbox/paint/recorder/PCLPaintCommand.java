/*
 * Records painting operations as objects that can be replayed later. Each nested class stores the
 * arguments of one PCLBoxPainter call and repeats that call in run. Constructors keep the
 * references exactly as they were passed. A caller that changes an argument after recording
 * therefore changes what gets replayed. At replay time, transforms, clip rectangles, shapes and
 * the glyph list are copied before they are handed over. A painter that alters what it receives
 * therefore cannot affect the next replay. Images, colors, strokes and paints are handed over as
 * stored.
 */
package de.dorrevia.mtext.pclbox.paint.recorder;

import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLPositionedCharacter;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLLogicalOperation;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface PCLPaintCommand
{
	/**
	 * Repeats the recorded call on painter, and any IOException it throws reaches the caller
	 * unchanged.
	 */
	void run(PCLBoxPainter painter) throws IOException;

	final class SetTransform implements PCLPaintCommand
	{
		/**
		 * The stored transform must be non-null, because run passes it to the AffineTransform copy
		 * constructor.
		 */
		private final AffineTransform mTransform;

		public SetTransform(AffineTransform transform)
		{
			mTransform = transform;
		}

		@Override
		public void run(PCLBoxPainter painter) throws IOException
		{
			// Each run hands over a fresh copy, so every replay starts from the recorded matrix
			// even if an earlier painter changed the one it was given.
			painter.setTransform(new AffineTransform(mTransform));
		}
	}

	final class SetLogicalOperation implements PCLPaintCommand
	{
		private final PCLLogicalOperation mLogicalOperation;

		public SetLogicalOperation(PCLLogicalOperation logicalOperation)
		{
			mLogicalOperation = logicalOperation;
		}

		@Override
		public void run(PCLBoxPainter painter) throws IOException
		{
			painter.setLogicalOperation(mLogicalOperation);
		}
	}

	final class SetClipRect implements PCLPaintCommand
	{
		private final Rectangle2D mClipRect;

		public SetClipRect(Rectangle2D clipRect)
		{
			mClipRect = clipRect;
		}

		@Override
		public void run(PCLBoxPainter painter) throws IOException
		{
			// A null clip is replayed as null instead of being cloned, because calling clone on
			// null would throw.
			painter.setClipRect(mClipRect != null ? (Rectangle2D) mClipRect.clone() : null);
		}
	}

	final class Draw implements PCLPaintCommand
	{
		private final Shape mPath;
		private final Color mColor;
		private final PCLBoxPainter.PCLBoxStroke mStroke;

		public Draw(Shape path, Color color, PCLBoxPainter.PCLBoxStroke stroke)
		{
			mPath = path;
			mColor = color;
			mStroke = stroke;
		}

		@Override
		public void run(PCLBoxPainter painter) throws IOException
		{
			// Path2D.Double copies the shape's geometry at replay time into a new path object,
			// whatever Shape type was recorded.
			painter.draw(new Path2D.Double(mPath), mColor, mStroke);
		}
	}

	final class Fill implements PCLPaintCommand
	{
		private final Shape mPath;
		private final PCLBoxPainter.PCLBoxPaint mPaint;

		public Fill(Shape path, PCLBoxPainter.PCLBoxPaint paint)
		{
			mPath = path;
			mPaint = paint;
		}

		@Override
		public void run(PCLBoxPainter painter) throws IOException
		{
			painter.fill(new Path2D.Double(mPath), mPaint);
		}
	}

	final class DrawGlyphVector implements PCLPaintCommand
	{
		private final List<PCLPositionedCharacter> mGlyphVector;
		private final PCLBoxPainter.PCLBoxPaint mTexturePaint;
		private final Color mStrokeColor;

		public DrawGlyphVector(
				List<PCLPositionedCharacter> glyphVector, PCLBoxPainter.PCLBoxPaint texturePaint, Color strokeColor)
		{
			mGlyphVector = glyphVector;
			mTexturePaint = texturePaint;
			mStrokeColor = strokeColor;
		}

		@Override
		public void run(PCLBoxPainter painter) throws IOException
		{
			// The copy is shallow: the list is new, but the PCLPositionedCharacter elements are
			// shared with the recording.
			painter.drawGlyphVector(new ArrayList<>(mGlyphVector), mTexturePaint, mStrokeColor);
		}
	}

	final class DrawImage implements PCLPaintCommand
	{
		private final BufferedImage mImage;
		private final AffineTransform mTransform;
		private final PCLBoxPainter.PCLBoxPaint mPaint;

		public DrawImage(BufferedImage image, AffineTransform transform, PCLBoxPainter.PCLBoxPaint paint)
		{
			mImage = image;
			mTransform = transform;
			mPaint = paint;
		}

		@Override
		public void run(PCLBoxPainter painter) throws IOException
		{
			// Only the transform is copied; the image is passed as the same object on every
			// replay, and the transform must be non-null.
			painter.drawImage(mImage, new AffineTransform(mTransform), mPaint);
		}
	}
}
