/*
 * Renders the pages of a PCL stream to RGB images and hands each finished page to a
 * PCLPaintPagesHandler. run parses the stream with macro expansion enabled and feeds it to the
 * paint-document handler. The inner DocumentHandler creates an image and a Graphics2D in
 * startPage, returns a painter drawing into it, and in endPage disposes the graphics and passes
 * the image on. Pages outside the desired list get a discard painter and produce no image.
 */
package de.dorrevia.mtext.pclbox.tools.paintpages;

import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLRawHandlerPaintDocument;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLRawHandlerPaintDocument.PCLPaintDocumentHandler;
import de.dorrevia.mtext.pclbox.paint.painters.DiscardPCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.painters.G2DPCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser.PCLRawParserConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class PCLPaintPagesWorker
{
	private final InputStream							mIn;
	private final PCLPaintContext						mContext;
	private final PCLPaintPagesHandler					mHandler;
	/**
	 * Null means every page is rendered; must be set before run to take effect.
	 */
	private List<Integer>								mPages = null;
	private PCLRawHandlerPaintDocument					mHandlerPaintDocument;
	private BufferedImage								mPageImage = null;


	public PCLPaintPagesWorker(
		InputStream in,
		PCLPaintContext context,
		PCLPaintPagesHandler handler)
	throws
		IOException
	{
		mIn = in;
		mContext = context;
		mHandler = handler;
		mHandlerPaintDocument = new PCLRawHandlerPaintDocument(new DocumentHandler());
		mHandlerPaintDocument.setContext(mContext);
	}

	public void setDesiredPages(List<Integer> pages) {
		mPages = pages;
	}

	public void run() throws IOException {
		PCLRawParserConfig parserConfig = PCLRawParserConfig.defaultWithMacroExpandingEnabled();
		try (PCLRawParser parser = new PCLRawParser(mIn, mHandlerPaintDocument, parserConfig)) {
			parser.parseAll();
		}
	}

	private final class DocumentHandler implements PCLPaintDocumentHandler {
		private Graphics2D			mG2D = null;
		private PCLPageLayout		mPageLayout = null;

		@Override
		public PCLBoxPainter startPage(PCLPageLayout pageLayout) {
			// A skipped page leaves mG2D null, which endPage uses to tell that there is nothing to
			// hand off.
			if (mPages != null && !mPages.contains(pageLayout.mPageNumber))
				return DiscardPCLBoxPainter.INSTANCE;

			// Page sizes are scaled from units of 1/72 inch to device pixels. For example, at 300
			// DPI a width of 612 gives a scale of about 4.1667 and w = 2550.
			double scale = mContext.mDPI / 72.0;
			int w = (int) Math.round(pageLayout.mPageBoundaries.mPhysicalPageWidth * scale);
			int h = (int) Math.round(pageLayout.mPageBoundaries.mPhysicalPageHeight * scale);

			mPageImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			mG2D = mPageImage.createGraphics();
			mG2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			mG2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			mG2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// TYPE_INT_RGB images start black, so the page is filled white before painting.
			mG2D.setColor(Color.WHITE);
			mG2D.fillRect(0, 0, w, h);
			mPageLayout = pageLayout;
			
			// The painter applies this scale so drawing coordinates in page units land on the
			// matching pixels.
			AffineTransform		userSpaceTransform = AffineTransform.getScaleInstance(scale, scale);
			return new G2DPCLBoxPainter(mG2D, userSpaceTransform);
		}

		@Override
		public void endPage() throws IOException {
			// Clears the graphics and page state after handing off, so each image is delivered
			// once and a later discarded page is not mistaken for a rendered one.
			if (mG2D != null) {
				if (mPageImage == null || mPageLayout == null)
					throw new IllegalStateException("Corrupted code: Page image must not be null here.");

				mG2D.dispose();
				mG2D = null;

				// After this call the worker drops its reference, leaving the image with the
				// handler.
				mHandler.page(mPageImage, mPageLayout.mPageNumber);
				mPageImage = null;
				mPageLayout = null;
			}
		}
	}
}
