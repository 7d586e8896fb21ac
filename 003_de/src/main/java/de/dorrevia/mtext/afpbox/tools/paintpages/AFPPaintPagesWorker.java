/*
 * Rasterizes the pages of an AFP stream and hands each image to an AFPPaintPagesHandler. run feeds
 * every structured field to an inner handler that dispatches on the field type ID. Resource groups
 * and medium maps go into the paint context and the summary page builder. Named page group
 * boundaries are forwarded to the handler. Each page is built into a DOM, summarized, optionally
 * filtered, painted onto a white RGB image at the reference DPI, and passed on. The summary
 * builder state is shared and accumulates in stream order, so each page is summarized against what
 * preceded it.
 */
package de.dorrevia.mtext.afpbox.tools.paintpages;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.paint.PaintPageSFHandler;
import de.dorrevia.mtext.afpbox.paint.PaintResourceGroupSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.painters.G2DAFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginNamedPageGroup;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummaryPageBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class AFPPaintPagesWorker {
	private final InputStream mIn;
	private final AFPPaintContext mContext;
	private final AFPPaintPagesHandler mHandler;
	private final AFPSummaryPageBuilder mSummaryPageBuilder;
	/**
	 * Null means every page is painted; set it before run for it to take effect.
	 */
	private List<Integer> mPages = null;
	
	public AFPPaintPagesWorker(InputStream in, AFPPaintContext context, AFPPaintPagesHandler handler) {
		mIn = in;
		mContext = context;
		mHandler = handler;
		mSummaryPageBuilder = new AFPSummaryPageBuilder();
	}
	
	public void setDesiredPages(List<Integer> pages) {
		mPages = pages;
	}
	
	public void run() throws IOException {
		AFPBoxObjectLayer.newAFPProcessor(mIn).processAll(new AFPPaintPagesSFHandler());	
	}
	
	private final class AFPPaintPagesSFHandler extends AbstractSFHandler {
		@Override
		public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
			// Fields with any other type ID are ignored.
			if(typeID == 0xD3A8C6) { // Begin Resource Group
				handleResourceGroup(processor);
			} else if(typeID == 0xD3A8CC) { // Begin Medium Map
				// Both medium map cases only update the shared summary builder.
				mSummaryPageBuilder.inlineMediumMap(processor);
			} else if(typeID == 0xD3ABCC) { // Invoke Medium Map
				mSummaryPageBuilder.invokeMediumMap(processor);
			} else if(typeID == 0xD3A8AD) { // Begin Named Page Group
				handleBeginNamedPageGroup(processor);
			} else if(typeID == 0xD3A9AD) { // End Named Page Group
				handleEndNamedPageGroup(processor);
			} else if(typeID == 0xD3A8AF) { // Begin Page
				handlePage(processor);
			}
		}
		
		private void handleResourceGroup(AFPProcessor processor) throws IOException {
			// A new handler per resource group, given the same context and summary builder that
			// page painting uses.
			final PaintResourceGroupSFHandler paintResourceGroupHandler = new PaintResourceGroupSFHandler(
				mContext, mSummaryPageBuilder);
			processor.processObject(paintResourceGroupHandler);
		}
		
		private void handleBeginNamedPageGroup(AFPProcessor processor) throws IOException {
			final BeginNamedPageGroup beginNamedPageGroup = new BeginNamedPageGroup(processor);
			mHandler.beginNamedPageGroup(beginNamedPageGroup.mName);
		}
		
		private void handleEndNamedPageGroup(AFPProcessor processor) throws IOException {
			// The processor is not read; the end is only forwarded.
			mHandler.endNamedPageGroup();
		}
		
		private void handlePage(AFPProcessor processor) throws IOException {
			// The page is built and summarized before the filter check, so the summary builder
			// sees every page in order, including skipped ones.
			final AFPObjectNode page = AFPBoxDOMLayer.buildDOM(processor);
			final AFPSummary.AFPSummaryPage summaryPage = mSummaryPageBuilder.buildPage(page);
			
			if((null != mPages) && !mPages.contains(summaryPage.mPageNumber)) {
				// A filter for desired pages is set and current page is not desired. 
				// Skip it unprocessed.
				return;
			}
			
			// Page size is scaled by referenceDPI/72. For example, width 595 at 150 DPI gives
			// 595*150/72 = 1239.58, rounded to 1240 pixels.
			final int width = (int)Math.round(summaryPage.mSize.mWidth * mContext.mReferenceDPI / 72.0);
			final int height = (int)Math.round(summaryPage.mSize.mHeight * mContext.mReferenceDPI / 72.0);
			
			final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			final Graphics2D g2d = image.createGraphics();
			try {
				// A new TYPE_INT_RGB image starts with all-zero (black) pixels, so it is filled
				// white first.
				g2d.setColor(Color.WHITE);
				g2d.fillRect(0, 0, width, height);

				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

				final G2DAFPBoxPainter painter = new G2DAFPBoxPainter(g2d);
				// Each page is painted with its own context constructed from the shared one.
				final AFPPaintContext childContext = new AFPPaintContext(mContext);
				final PaintPageSFHandler paintPageSFHandler = new PaintPageSFHandler(painter, childContext, summaryPage);
				AFPBoxDOMLayer.newProcessor(page).processObject(paintPageSFHandler);
			} catch(AFPException e) {
				// Rewraps paint errors so the message names the failing page number.
				throw new AFPAssortedException(String.format("Error on page %s: %s",
					summaryPage.mPageNumber, e.getMessage()), e);
			} finally {
				// Disposed in finally so the graphics is released even when painting throws.
				g2d.dispose();
			}
			
			// Runs outside the try, so handler failures are not rewrapped with the page number and
			// no half-painted image is delivered.
			mHandler.page(summaryPage.mName, image, summaryPage.mPageNumber);
		}
	}
}
