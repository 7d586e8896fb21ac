/*
 * Builds an in-memory tree of metadata nodes from the callbacks of a metadata extraction pass over
 * an AFP file. A File node made in the constructor is the root. Each begin callback appends a new
 * node under the current parent and makes it the new parent, and each end callback moves back to
 * that node's parent, so begin and end calls must nest. Tag logical elements and no-operation
 * records become leaf children of whichever node is open. Pages get a running zero-based number,
 * which also indexes the optional page list to supply duplex details.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.metadata;

import de.dorrevia.mtext.afpbox.tools.extractmetadata.AFPMetadataHandler;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.workbench.afpviewer.afp.Page;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.AbstractAFPElement;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.Document;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.File;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.Group;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.NOP;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.TLE;

import java.io.IOException;
import java.util.List;

public class AFPMetadataWorkbenchHandler implements AFPMetadataHandler {

	private final AbstractAFPElement mRoot;
	/**
	 * Current insertion point. It starts at the root and is moved only by openElement and
	 * closeElement.
	 */
	private AbstractAFPElement mParent;
	/**
	 * Zero-based count of pages begun so far. A group stores it as the index of the next page to
	 * come.
	 */
	private int mPageNumber;
	private final List<Page> mPages;

	public AFPMetadataWorkbenchHandler(String fileName, List<Page> pages) {
		mRoot = new File(fileName);
		mParent = mRoot;
		mPages = pages;
	}

	private void openElement(AbstractAFPElement element) {
		mParent.appendChild(element);
		mParent = element;
	}

	/**
	 * The root File has a null parent, so an end call with no matching begin leaves mParent null,
	 * and the next callback then throws a NullPointerException.
	 */
	private void closeElement() {
		mParent = mParent.getParent();
	}

	@Override
	public void beginDocument(String documentName) throws IOException {
		openElement(new Document(mParent, documentName));
	}

	@Override
	public void endDocument() throws IOException {
		closeElement();
	}

	@Override
	public void beginNamedPageGroup(String groupName) throws IOException {
		openElement(new Group(mParent, groupName, mPageNumber));
	}

	@Override
	public void endNamedPageGroup() throws IOException {
		closeElement();
	}

	@Override
	public void beginPage(String pageName) throws IOException {
		AFPSummary.AFPSummaryPage pageSummary = null;
		// Without a page list, or once more pages arrive than the list holds, the page is built
		// with no summary and so carries no duplex or sheet-side attributes.
		if (mPages != null && mPageNumber < mPages.size()) {
			final Page pageInfo = mPages.get(mPageNumber);
			pageSummary = pageInfo.mSummaryPage;
		}
		final de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.Page page = new de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.Page(
				mParent, pageName, mPageNumber++, pageSummary);
		openElement(page);
	}

	@Override
	public void endPage() throws IOException {
		closeElement();
	}

	@Override
	public void tagLogicalElement(String attributeName, String attributeValue) throws IOException {
		mParent.appendChild(new TLE(mParent, attributeName, attributeValue));
	}

	@Override
	public void noOperation(byte[] data) throws IOException {
		mParent.appendChild(new NOP(mParent, data));
	}

	@Override
	public void close() throws IOException {
		// nothing to do
	}

	public AbstractAFPElement getRoot() {
		return mRoot;
	}
}
