package de.dorrevia.mtext.tonic.format.configuration;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;

/**
 * Context to keep formatting defaults which are specific
 * to a certain document.
 */
public class FormattingDefaults {

	private PageLayouts mPageLayouts;

	/**
	 * Constructs the formatting defaults with standard
	 * defaults.
	 */
	public FormattingDefaults() {
		// Falls back to the default body page layouts when no document-specific layouts are given.
		this(PageLayouts.createDefaultBodyPageLayouts());
	}

	public FormattingDefaults(PageLayouts pageLayouts) {
		mPageLayouts = pageLayouts;
	}

	public PageLayouts getPageLayouts() {
		return mPageLayouts;
	}

	public void setPageLayouts(PageLayouts pageLayouts) {
		mPageLayouts = pageLayouts;
	}

}
