/*
 * Immutable holder of one section's header, footer and layout, any of which may be null, with
 * checks that tell whether each one is present.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;

/**
 * A container storing information about header and footer in a section.
 */
public class HeaderFooterContainer {
	private final PageHeader mHeader;
	private final PageFooter mFooter;
	private final SectionLayoutProperty mLayout;
	
	public HeaderFooterContainer(PageHeader header, PageFooter footer, SectionLayoutProperty layout) {
		this.mHeader = header;
		this.mFooter = footer;
		this.mLayout = layout;
	}
	
	public PageHeader getHeader() {
		return mHeader;
	}
	
	public PageFooter getFooter() {
		return mFooter;
	}
	
	public SectionLayoutProperty getLayout() {
		return mLayout;
	}
	
	/**
	 * Treats both null and PageHeader.NONE as no header, so callers need not test for both cases
	 * themselves.
	 */
	public boolean isHeaderSet() {
		if(mHeader == null || PageHeader.NONE.equals(mHeader)) {
			return false;
		}
		
		return true;
	}
	
	public boolean isFooterSet() {
		if(mFooter == null || PageFooter.NONE.equals(mFooter)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only null counts as unset here; the layout has no NONE value to compare against.
	 */
	public boolean isLayoutSet() {
		if(mLayout == null) {
			return false;
		}
		
		return true;
	}
}
