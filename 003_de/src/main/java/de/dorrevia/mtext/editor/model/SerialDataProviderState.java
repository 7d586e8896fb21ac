/*
 * Holds the position of a serial walk over data providers: the parent provider, the current index,
 * the next provider and the document content that belongs to it. Package code moves the index and
 * the next provider forward; hasNext reports whether a next provider is set.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;

public class SerialDataProviderState {
	private DataProvider mParent;
	private int mIndex;
	private DataProvider mNext;
	private DocumentContent mDocumentContent;
	
	SerialDataProviderState(DataProvider parent, DataProvider next, DocumentContent documentContent, int initialIndex) {
		mParent = parent;
		mNext = next;
		mDocumentContent = documentContent;
		mIndex = initialIndex;
	}
	
	DataProvider getParent() {
		return mParent;
	}
	
	int getIndex() {
		return mIndex;
	}
	
	void setIndex(int index) {
		mIndex = index;
	}
	
	DataProvider getNext() {
		return mNext;
	}
	
	void setNext(DataProvider next) {
		mNext = next;
	}
	
	public boolean hasNext() {
		if (mNext != null) {
			return true;
		}
		return false;
	}
	
	DocumentContent getDocumentContent() {
		return mDocumentContent;
	}
}
