/*
 * Wraps a preview as a view holding exactly one document. It keeps one slot per page, and each
 * slot is filled with a page view the first time it is accessed. Inserted empty pages push later
 * slots back, so page counts and indexes include them. An empty page copies the size and preview
 * page of a neighbouring page view and draws nothing. Selection and offset locations are passed
 * straight through to the preview's renderer.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.FOPPreview;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.IPreviewDocument;
import de.dorrevia.mtext.editor.model.IPreviewPage;

import java.awt.GraphicsConfiguration;
import java.util.ArrayList;

public class FOPPreviewView implements IPreviewView, Cloneable {

	private FOPPreview mPreview;
	private ArrayList<IPreviewPageView> mFopPreviewPageViews = new ArrayList<IPreviewPageView>();

	public FOPPreviewView(IPreview preview) {
		if (preview instanceof FOPPreview) {
			mPreview = (FOPPreview) preview;
			int cnt = preview.getPageCount();
			for (int i = 0; i < cnt; i++) {
				// The null placeholders reserve one slot per page so getPageView can fill each
				// slot by index.
				mFopPreviewPageViews.add(null);
			}
		} else {
			throw new IllegalArgumentException("Preview atribute has to be an instance of FOPPreview");
		}
	}

	@Override
	public Object clone() {
		try {
			FOPPreviewView result = (FOPPreviewView) super.clone();
			// The clone gets its own list, so inserts in one view do not affect the other. Page
			// views already created are still shared.
			result.mFopPreviewPageViews = (ArrayList<IPreviewPageView>) mFopPreviewPageViews.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			return this;
		}
	}

	@Override
	public IPreviewDocumentView getDocument(int index) {
		// There is only one document, so any index other than 0 is rejected.
		if (index != 0) {
			throw new IndexOutOfBoundsException("Index out of bounds: " + index);
		}

		IPreviewDocumentView documentView = new FOPPreviewDocumentView(0, getPageCount(), this);
		return documentView;
	}

	@Override
	public IPreviewDocument getDocumentAtPage(int index) {
		return mPreview.getDocument(0);
	}

	@Override
	public int getDocumentCount() {
		return 1;
	}

	@Override
	public Point getLocation(int offset) {
		return mPreview.getPreviewRenderer().getOffsetLocation(offset);
	}

	@Override
	public int getPageCount() {
		return mFopPreviewPageViews.size();
	}

	public IPreviewPageView getView(int index) {
		return getPageView(index);
	}

	public void render(Device device, Rectangle clipRect, int x, int y, boolean selected) {
	}

	@Override
	public IPreview getPreview() {
		return mPreview;
	}

	@Override
	public Point getSelection() {
		return mPreview.getPreviewRenderer().getSelection();
	}

	@Override
	public void setSelection(Point selection) {
		mPreview.getPreviewRenderer().setSelection(selection);
	}

	@Override
	public IPreviewPageView getPageView(int index) {
		// Negative indexes are rejected here; an index past the end throws from the list's get.
		if (index < 0) {
			throw new ArrayIndexOutOfBoundsException("Page index out of bounds " + index);
		}

		IPreviewPageView result = mFopPreviewPageViews.get(index);
		if (result == null) {
			// The start offset comes from the document page with the same index as the slot.
			result = new FOPPreviewPageView(index, mPreview.getPreviewRenderer(), mPreview.getDocument(0).getPage(index)
					.getStartOffset());
			mFopPreviewPageViews.set(index, result);
		}
		return result;
	}

	public void insertEmptyPage(int index) {
		int pageCount = getPageCount();
		// Every real page view is created before the insert, so each keeps the document page index
		// it had. After the insert, slot indexes no longer match document pages.
		for(int i = 0; i < pageCount; i++) {
			getPageView(i);
		}
		IPreviewPageView previous = null;
		// An odd index borrows its size from the page before it. Otherwise the empty page uses the
		// page at the index, or the last page when appending at the end.
		if(index % 2 == 1) {
			previous = getPageView(index - 1);
		}
		if(previous == null) {
			if(index < pageCount) {
				previous = getPageView(index);
			} else {
				previous = getPageView(index - 1);
			}
		}
		EmptyPageView empty = new EmptyPageView(previous);
		// Adding at the index moves every later slot up by one, and the page count grows with it.
		mFopPreviewPageViews.add(index, empty);
		
	}

	/**
	 * Stands in for an inserted blank page: it reports its neighbour's size and preview page, and
	 * its render draws nothing.
	 */
	private static class EmptyPageView implements IPreviewPageView {

		private final IPreviewPageView mPrevious;

		public EmptyPageView(IPreviewPageView previous) {
			mPrevious = previous;
		}

		@Override
		public int getHeight() {
			return mPrevious.getHeight();
		}

		@Override
		public IPreviewPage getPreviewPage() {
			return mPrevious.getPreviewPage();
		}

		@Override
		public int getWidth() {
			return mPrevious.getWidth();
		}

		@Override
		public void render(Device device, Rectangle clipRect, int x, int y, boolean onScreen, GraphicsConfiguration screen) {
		}
	}
}
