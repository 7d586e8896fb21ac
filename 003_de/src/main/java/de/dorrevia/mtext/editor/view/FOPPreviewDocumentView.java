/*
 * Presents the single preview document as a document view with a first page and a page count; it
 * has no duplicates and no offset locations. Inserting an empty page forwards the insert to the
 * owning preview view and raises the local count to match.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Rectangle;

public class FOPPreviewDocumentView implements IPreviewDocumentView {
	private int mPageCount;
	private int mFirstPage;
	private final FOPPreviewView mPreview;
	public FOPPreviewDocumentView(int firstPage, int pageCount, FOPPreviewView preview) {
		mFirstPage = firstPage;
		mPageCount = pageCount;
		mPreview = preview;
	}
	
	@Override
	public int getDuplicateCount() {		
		return 0;
	}

	@Override
	public int getDuplicateIndex() {
		return 0;
	}

	@Override
	public Rectangle getLocation(int offset) {
		return null;
	}

	@Override
	public void setDuplicateIndex(int duplicateIndex) {
		// Do nothing
	}
	
	@Override
	public int getPageCount() {
		return mPageCount;
	}


	@Override
	public void insertEmptyPage(int index) {
		mPreview.insertEmptyPage(index);
		// The count is increased locally because the owning view's page list has also grown by
		// one.
		mPageCount++;
	}

	int getFirstPage() {
		return mFirstPage;
	}

	void setFirstPage(int firstPage) {
		mFirstPage = firstPage;
	}

}
