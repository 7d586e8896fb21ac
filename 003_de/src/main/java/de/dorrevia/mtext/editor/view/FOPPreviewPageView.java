/*
 * Renders one page of a renderer-backed preview, taking the page's size from the renderer by page
 * index. render does nothing unless the page rectangle meets the clip rectangle or no clip is
 * given. It then sets the document width and tells the renderer whether it draws on screen. On
 * devices that are not printers it fills the visible part of the page white, and finally has the
 * renderer paint the page.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.FOPPreviewPage;
import de.dorrevia.mtext.editor.model.IPreviewPage;
import de.dorrevia.mtext.render.IPreviewRenderer;

import java.awt.GraphicsConfiguration;

public class FOPPreviewPageView implements IPreviewPageView {

	private int mPageIndex;
	private IPreviewRenderer mPreviewRenderer;
	private int mPageStartOffset;
	
	public FOPPreviewPageView(int pageIndex, IPreviewRenderer previewRenderer, int pageStartOffset) {
		mPageIndex = pageIndex;
		mPreviewRenderer = previewRenderer;
		mPageStartOffset = pageStartOffset;
	}

	@Override
	public int getHeight() {
		return mPreviewRenderer.getPageHeight(mPageIndex);
	}
    
    @Override
    public int getWidth() {
    	return mPreviewRenderer.getPageWidth(mPageIndex);
    }
    
    public int getMaxWidth() {
    	return mPreviewRenderer.getMaxWidth();
    }

	@Override
	public void render(Device device, Rectangle clipRect, int x, int y,
			boolean onScreen, GraphicsConfiguration screen) {
		int h = getHeight();
		int w = getWidth();
		if(clipRect == null || clipRect.checkIntersection(x, y, w, h)) {
			device.setDocumentWidth(onScreen?getMaxWidth():getWidth());
			mPreviewRenderer.setRenderOnScreen(onScreen, screen);
			if(! device.isPrinter()) {
	    		int[] xp = new int[4];
	    		int[] yp = new int[4];
	    		if(clipRect == null) {
	    			clipRect = new Rectangle(x, y, w, h);
	    		} else {
	    			// Only the vertical range of the clip is kept; horizontally the clip is
	    			// widened to the page.
	    			clipRect = new Rectangle(x, clipRect.getTop(), w, clipRect.getHeight());
	    		}
	    		// The four points trace the overlap of page and clip clockwise from its top-left
	    		// corner.
	    		xp[0] = Math.max(x, clipRect.getLeft());
	    		yp[0] = Math.max(y, clipRect.getTop());
	    		
	    		xp[1] = Math.min(x + w, clipRect.getRight());
	    		yp[1] = yp[0];
	    		
	    		xp[2] = xp[1];
	    		yp[2] = Math.min(y +h, clipRect.getBottom());
	    		
	    		xp[3] = xp[0];
	    		yp[3] = yp[2];
	    		mPreviewRenderer.renderPageBackground(device, xp, yp, Color.WHITE);
			}
			// Centres narrower pages inside the widest one on screen. Example: a max width of
			// 12000 and a page width of 10000 shift the page by 1000.
			int pageMaxWidthDiff = onScreen ? (getMaxWidth() - getWidth()) / 2 : 0;
			mPreviewRenderer.renderPage(mPageIndex, device, x + device.getLeftShiftTwips() + pageMaxWidthDiff, y, mPageStartOffset);
		}
	}

	@Override
	public IPreviewPage getPreviewPage() {
		// A new page object is built on each call from the index and the renderer.
		return new FOPPreviewPage(mPageIndex, mPreviewRenderer);
	}

}
