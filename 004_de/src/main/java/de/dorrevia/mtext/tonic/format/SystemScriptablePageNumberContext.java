package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.PageNumbers;

/**
 * Standard implementation of an {@link SystemScriptable} context
 * for page numbers.
 */
public class SystemScriptablePageNumberContext implements SystemScriptable.ISystemScriptablePageNumberContext {
	
	/**
	 * Stays null when no view is given or the page has no PAGE_NUMBERS. Every getter then returns
	 * null.
	 */
	private PageNumbers mPageNumber = null;
	
	/**
	 * Standard constructor.
	 * @param view the view representing the page number or
	 *  <code>null</code> if no context is available
	 */
	public SystemScriptablePageNumberContext(PageView view) {
		fillContext(view);
	}
	
	/** Gets the page number for the given page.
	 * @param pageView the page view
	 */
	private void fillContext(PageView pageView) {
		if (pageView != null) {
			mPageNumber = 
				pageView.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
		}
	}

	
	/** Determine the parent page for the child */
	public static PageView getPageView(ParentedView child) {
		if (child == null) {
			return null;
		}
		ParentedView view = child;
		while(true) {
			if (view instanceof PageView) {
				return (PageView)view;
			}
			view = view.getParent();
			if (view == null) {
				return null;
			}
		}
	}

	@Override
	public Integer getPageNumber() {
		return mPageNumber == null ? null 
				: Integer.valueOf(mPageNumber.getSectionPageNumber());
	}
	
	@Override
	public Integer getDocumentPageNumber() {
		return mPageNumber == null ? null 
				: Integer.valueOf(mPageNumber.getDocumentPageNumber());
	}
	
	@Override
	public Integer getLogicalDocumentPageNumber() {
		return mPageNumber == null ? null 
				: Integer.valueOf(mPageNumber.getLogicalDocumentPageNumber());
	}

}
