/*
 * Implements the painter interface without painting anything: each call becomes a PCLPaintCommand
 * that is appended to a list in call order. getResult wraps that list in a PCLPaintSequence and
 * marks the recorder as finished. From then on, every recording method throws
 * IllegalStateException. Arguments are stored by reference, so callers should leave them unchanged
 * until the sequence has been played.
 */
package de.dorrevia.mtext.pclbox.paint.recorder;

import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLPositionedCharacter;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLLogicalOperation;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PCLPaintRecorder implements PCLBoxPainter
{
	/**
	 * Appending in arrival order means replay sees transform, clip and logical-operation changes
	 * in the same order as the draws that followed them.
	 */
	private List<PCLPaintCommand> mCommands = new ArrayList<>();

	private boolean mIsFinished = false;

	/**
	 * Can be called more than once; each call returns a new sequence over the same list, which
	 * cannot grow any further because all later recording calls are refused.
	 */
	public PCLPaintSequence getResult()
	{
		mIsFinished = true;
		return new PCLPaintSequence(mCommands);
	}

	@Override
	public void setTransform(AffineTransform transform) throws IOException
	{
		assertNotFinished();
		mCommands.add(new PCLPaintCommand.SetTransform(transform));
	}

	@Override
	public void setLogicalOperation(PCLLogicalOperation logicalOperation)
	{
		assertNotFinished();
		mCommands.add(new PCLPaintCommand.SetLogicalOperation(logicalOperation));
	}

	@Override
	public void setClipRect(Rectangle2D clipRect) throws IOException
	{
		assertNotFinished();
		mCommands.add(new PCLPaintCommand.SetClipRect(clipRect));
	}

	@Override
	public void draw(Shape path, Color color, PCLBoxPainter.PCLBoxStroke stroke) throws IOException
	{
		assertNotFinished();
		mCommands.add(new PCLPaintCommand.Draw(path, color, stroke));
	}

	@Override
	public void fill(Shape path, PCLBoxPainter.PCLBoxPaint paint) throws IOException
	{
		assertNotFinished();
		mCommands.add(new PCLPaintCommand.Fill(path, paint));
	}

	@Override
	public void drawGlyphVector(
			List<PCLPositionedCharacter> glyphVector, PCLBoxPainter.PCLBoxPaint texturePaint, Color strokeColor) throws IOException
	{
		assertNotFinished();
		mCommands.add(new PCLPaintCommand.DrawGlyphVector(glyphVector, texturePaint, strokeColor));
	}

	@Override
	public void drawImage(BufferedImage image, AffineTransform transform, PCLBoxPainter.PCLBoxPaint paint) throws IOException
	{
		assertNotFinished();
		mCommands.add(new PCLPaintCommand.DrawImage(image, transform, paint));
	}

	/**
	 * Runs first in every recording method, so a call after getResult leaves the list untouched
	 * before it throws.
	 */
	private void assertNotFinished()
	{
		if (mIsFinished)
		{
			throw new IllegalStateException("Illegal use of PCLPaintRecorder: Already finished recording.");
		}
	}
}
