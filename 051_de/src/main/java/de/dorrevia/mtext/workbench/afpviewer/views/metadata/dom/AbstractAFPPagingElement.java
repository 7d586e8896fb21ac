/*
 * Adds a fixed zero-based page index to a tree node for elements that are tied to a page position.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom;

public class AbstractAFPPagingElement extends AbstractAFPElement {

	private final int mPageNumber;

	public AbstractAFPPagingElement(AbstractAFPElement parent, int pageNumber) {
		super(parent);
		mPageNumber = pageNumber;
	}

	/**
	 * Zero-based, unlike the one-based number that pages display.
	 */
	public int getInternalPageNumber() {
		return mPageNumber;
	}
}
