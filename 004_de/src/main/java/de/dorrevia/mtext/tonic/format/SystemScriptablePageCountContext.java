package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.format.command.line.AbstractPageNumberCommand;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.PageNumbers;

/**
 * Class which gets the page count of a page.
 * It is used as context for {@link SystemScriptable}
 * queries.
 */
public class SystemScriptablePageCountContext implements
SystemScriptable.ISystemScriptablePageCountContext {
	private final PageView mPageView;
	/**
	 * The counts are cached lazily. A count that cannot be computed stays null and is retried on
	 * every call.
	 */
	private Integer mPageCount;
	private Integer mDocumentPageCount;
	private Integer mLogicalDocumentPageCount;

	/**
	 * Standard constructor.
	 * @param pageView the page view
	 */
	public SystemScriptablePageCountContext(PageView pageView) {
		mPageView = pageView;
	}

	@Override
	public Integer getLogigalDocumentPageCount() {
		if (mLogicalDocumentPageCount == null) {
			initLogicalDocumentPageCount(mPageView);
			// This falls back to the physical page count. That is null as well when the parent is
			// not a DocumentView.
			if (mLogicalDocumentPageCount == null) {
				mLogicalDocumentPageCount = getDocumentPageCount();
			}
		}
		return mLogicalDocumentPageCount;
	}

	@Override
	public Integer getPageCount() {
		if (mPageCount == null) {
			initPageCount(mPageView);
		}
		return mPageCount;
	}

	@Override
	public Integer getDocumentPageCount() {
		if (mDocumentPageCount == null) {
			initDocumentPageCount(mPageView);
		}
		return mDocumentPageCount;
	}

	private void initDocumentPageCount(PageView pageView) {
		ParentedView parent = pageView.getParent();
		if (parent instanceof DocumentView) {
			DocumentView docView = (DocumentView) parent;
			mDocumentPageCount = docView.getChildCount();
		}		
	}

	private void initPageCount(PageView pageView) {
		DocumentView documentView = AbstractPageNumberCommand.findDocumentView(pageView);
		// The count stays null when this page carries no PAGE_NUMBERS or when the document view
		// returns no entry for the page's logical section.
		PageNumbers current = pageView.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
		if (current == null) {
			return;
		}
		String sectionId = current.getLogicalSectionId();
		PageNumbers pageNumbers = documentView.getPageNumbers(sectionId, false);
		if (pageNumbers != null) {
			mPageCount = pageNumbers.getSectionPageNumber();
		}
	}

	private void initLogicalDocumentPageCount(PageView pageView) {
		String logicalDocumentId = getLogicalDocumentId(pageView);
		ParentedView parent = pageView.getParent();
		if (parent instanceof DocumentView) {
			DocumentView docView = (DocumentView) parent;
			int pageCount = 0;
			for (int i = 0; i < docView.getChildCount(); ++i) {
				PageView childPage = docView.getChild(i);
				String childPageLogicalDocumentId = getLogicalDocumentId(childPage);
				// Pages without a logical document id count as one group. With ids A, A, none, B,
				// a page with id A gets 2 and a page without an id gets 1.
				if ((logicalDocumentId == null && childPageLogicalDocumentId == null)
						|| (logicalDocumentId != null && logicalDocumentId.equals(childPageLogicalDocumentId))) {
					pageCount++;
				}
			}
			mLogicalDocumentPageCount = pageCount;
		}		
	}

	private String getLogicalDocumentId(PageView pageView) {
		String result = null;
		PageNumbers prop = pageView.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
		if (prop != null) {
			result = prop.getLogicalDocumentId();
		}
		return result;
	}

}
