/*
 * Implements both FOP's intermediate-format document handler and its painter with empty methods,
 * so a rendering run can lay out a document and produce no output. Only the context and font info
 * are kept: the context comes from the maker, and the font info comes from FOP's setup calls. Page
 * content is painted back onto this same object, so every drawing call ends in an empty method. A
 * few methods return fixed values: null for the configurator and the navigation handler, FOP's
 * shared no-op structure tree handler, and true for out-of-order pages.
 */
package de.dorrevia.mtext.fop.render.dummy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Locale;

import javax.xml.transform.Result;

import org.apache.fop.accessibility.DummyStructureTreeEventHandler;
import org.apache.fop.accessibility.StructureTreeEventHandler;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFDocumentNavigationHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.RuleStyle;

public class DummyDocumentHandler implements IFDocumentHandler, IFPainter
{
	/**
	 * The maker advertises this MIME type and getMimeType returns it, so choosing this output
	 * format in FOP leads to this handler.
	 */
	public static final String MIME_TYPE = "application/X-kw-dummy";
	
	/**
	 * Null until setContext runs; DummyDocumentHandlerMaker sets it right after construction.
	 */
	private IFContext mContext;
	/**
	 * Written by both setFontInfo and setDefaultFontInfo, so the later call decides what
	 * getFontInfo returns.
	 */
	private FontInfo mFontInfo;
	
	@Override
	public void startDocument() throws IFException
	{
	}
	
	@Override
	public void endDocument() throws IFException
	{
	}
	
	@Override
	public void setDocumentLocale(Locale locale)
	{
	}
	
	public void startDocumentHeader() throws IFException
	{
	}
	
	public void endDocumentHeader() throws IFException
	{
	}
	
	public void startDocumentTrailer() throws IFException
	{
	}
	
	public void endDocumentTrailer() throws IFException
	{
	}
	
	@Override
	public void startPageSequence(String id) throws IFException
	{
	}
	
	@Override
	public void endPageSequence() throws IFException
	{
	}
	
	@Override
	public void startPage(int index, String name, String pageMasterName, Dimension size)
		throws IFException
	{
	}
	
	@Override
	public void endPage() throws IFException
	{
	}
	
	public void startPageHeader() throws IFException
	{
	}
	
	public void endPageHeader() throws IFException
	{
	}
	
	/**
	 * Returning this object as the painter sends all text, image, border and clip calls for the
	 * page to the empty IFPainter methods below.
	 */
	@Override
	public IFPainter startPageContent() throws IFException
	{
		return this;
	}
	
	@Override
	public void endPageContent() throws IFException
	{
	}
	
	public void startPageTrailer() throws IFException
	{
	}
	
	public void endPageTrailer() throws IFException
	{
	}
	
	@Override
	public void handleExtensionObject(Object extension) throws IFException
	{
	}
	
	/**
	 * Returns false, so link information still reaches this handler and is dropped here.
	 */
	public boolean isIgnoreHyperlinks()
	{
		return false;
	}
	
	public void startViewport(AffineTransform transform, Dimension size,
							  Rectangle clipRect) throws IFException
	{
	}
	
	public void startViewport(AffineTransform[] transforms, Dimension size,
							  Rectangle clipRect) throws IFException
	{
	}
	
	public void endViewport() throws IFException
	{
	}
	
	@Override
	public void startGroup(AffineTransform transform) throws IFException
	{
	}
	
	public void startGroup(AffineTransform[] transforms) throws IFException
	{
	}
	
	@Override
	public void endGroup() throws IFException
	{
	}
	
	public void startWatermark(String watermarkID)
	{
	}
	
	public void endWatermark()
	{
	}
	
	public void setFont(String family, String style, Integer weight, String variant,
						Integer size, Color color) throws IFException
	{
	}
	
	public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx,
						 String text) throws IFException
	{
	}
	
	public void clipRect(Rectangle rect) throws IFException
	{
	}
	
	public void fillRect(Rectangle rect, Paint fill) throws IFException
	{
	}
	
	public void setBackgroundHint(Color backgroundColor) throws IFException
	{
	}
	
	public void drawBorderRect(Rectangle rect, BorderProps before, BorderProps after,
							   BorderProps start, BorderProps end) throws IFException
	{
	}
	
	public void drawLine(Point start, Point end, int width, Color color, RuleStyle style)
		throws IFException
	{
	}
	
	@Override
	public void drawImage(String uri, Rectangle rect) throws IFException
	{
	}
	
	public void drawImage(Object obj, Rectangle rect) throws IFException
	{
	}
	
	public void flush() throws IFException
	{
	}
	
	public void setContext(IFContext context)
	{
		mContext = context;
	}
	
	@Override
	public IFContext getContext()
	{
		return mContext;
	}
	
	@Override
	public void setResult(Result result) throws IFException
	{
	}
	
	@Override
	public void setFontInfo(FontInfo info)
	{
		mFontInfo = info;
	}
	
	@Override
	public FontInfo getFontInfo()
	{
		return mFontInfo;
	}
	
	public void setDefaultFontInfo(FontInfo fontInfo)
	{
		mFontInfo = fontInfo;
	}
	
	/**
	 * No configurator exists for this output, so callers receive null.
	 */
	@Override
	public IFDocumentHandlerConfigurator getConfigurator()
	{
		return null;
	}

	/**
	 * Navigation events have no handler here, so callers receive null.
	 */
	public IFDocumentNavigationHandler getDocumentNavigationHandler()
	{
		return null;
	}
	
	/**
	 * Returns FOP's shared no-op instance instead of null, so structure tree events still have a
	 * receiver and are discarded.
	 */
	public StructureTreeEventHandler getStructureTreeEventHandler()
	{
		return DummyStructureTreeEventHandler.INSTANCE;
	}

	/**
	 * Nothing is written, so page order can't matter and pages may arrive in any sequence.
	 */
	public boolean supportsPagesOutOfOrder()
	{
		return true;
	}

	@Override
	public String getMimeType()
	{
		return MIME_TYPE;
	}
}
