/*
 * Immutable holder for the values passed when a page starts: its index, name, page master name and
 * size.
 */
package de.dorrevia.mtext.fop.render;

import java.awt.Dimension;

public class DocumentHandlerStartPageSetup {

	private final int mIndex;
	private final String mName;
	private final String mPageMasterName;
	private final Dimension mSize;

	public DocumentHandlerStartPageSetup(int index, String name, String pageMasterName, Dimension size) {
		mIndex = index;
		mName = name;
		mPageMasterName = pageMasterName;
		// Keeps the caller's Dimension object itself, not a copy.
		mSize = size;
	}

	public int getIndex() {
		return mIndex;
	}

	public String getName() {
		return mName;
	}

	public String getPageMasterName() {
		return mPageMasterName;
	}

	public Dimension getSize() {
		return mSize;
	}
}
