/*
 * Implements every IFTextWidthAwarePainter callback with an empty body, so drawing calls during
 * page content are accepted and discarded without output, state or exceptions. The only method
 * that returns a value, isIgnoreHyperlinks, answers a constant false.
 * ExtractAttachmentDocumentHandler returns a new instance from internalStartPageContent, because
 * that handler writes only attachment bytes at document end and renders nothing.
 */
package de.dorrevia.mtext.format.extensions.attachments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFTextWidthAwarePainter;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.RuleStyle;

/**
 * This is just a drawing painter that doesn't do anything.
 */
public class NoopIFPainter implements IFTextWidthAwarePainter
{

	@Override
	public void startViewport(AffineTransform transform, Dimension size, Rectangle clipRect)
			throws IFException
	{
	}

	@Override
	public void startViewport(AffineTransform[] transform, Dimension size, Rectangle clipRect)
			throws IFException
	{
	}

	@Override
	public void endViewport() throws IFException
	{
	}

	@Override
	public void startGroup(AffineTransform[] transform) throws IFException
	{
	}

	@Override
	public void startGroup(AffineTransform transform) throws IFException
	{
	}

	@Override
	public void endGroup() throws IFException
	{
	}

	/**
	 * The watermark URL is not looked up, and start and end need no pairing.
	 */
	@Override
	public void startWatermark(String url)
	{
	}

	@Override
	public void endWatermark()
	{
	}

	@Override
	public void setFont(String family, String style, Integer weight, String variant, Integer size,
			Color color) throws IFException
	{
	}

	@Override
	public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dp, String text)
			throws IFException
	{
	}

	@Override
	public void clipRect(Rectangle rect) throws IFException
	{
	}

	@Override
	public void setBackgroundHint(Color bgcol) throws IFException
	{
	}

	@Override
	public void fillRect(Rectangle rect, Paint fill) throws IFException
	{
	}

	@Override
	public void drawBorderRect(Rectangle rect, BorderProps before, BorderProps after,
			BorderProps start, BorderProps end) throws IFException
	{
	}

	@Override
	public void drawLine(Point start, Point end, int width, Color color, RuleStyle style)
			throws IFException
	{
	}

	/**
	 * Neither image overload resolves its URI or reads the image object, so no resource lookup
	 * happens while pages are processed.
	 */
	@Override
	public void drawImage(String uri, Rectangle rect) throws IFException
	{
	}

	@Override
	public void drawImage(Object image, Rectangle rect) throws IFException
	{
	}

	@Override
	public void flush() throws IFException
	{
	}

	@Override
	public boolean isIgnoreHyperlinks()
	{
		return false;
	}

	/**
	 * The width, anchor and separator are not stored, so later drawText calls are unaffected.
	 */
	@Override
	public void setTextWidth(int width, Anchor anchor, char decsep)
	{
	}

}
