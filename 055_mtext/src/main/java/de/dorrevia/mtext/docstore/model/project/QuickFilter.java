/*
 * Accepts a resource when the filter text appears, ignoring case, in its title or, failing that,
 * its description. A blank title falls back to the resource name.
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.util.misc.FilteredListIterator;

class QuickFilter implements FilteredListIterator.IteratorFilter<IResourceInfo> {
	
	private final String mQuickSearchFilter;
	
	public QuickFilter(String quickSearchFilter) {
		// The filter is lowercased once here, so accept() only needs to lowercase each candidate.
		mQuickSearchFilter=quickSearchFilter==null ? null : quickSearchFilter.toLowerCase();
	}

	@Override
	public boolean accept(IResourceInfo o) {
		if (mQuickSearchFilter==null)
			return true;
		
		// Check the title first
		String name = o.getTitle();
		if (name==null || name.length()==0)
			name=o.getResourceName();
		// For example, the filter "Inv" becomes "inv" and matches a resource titled "Invoice 2".
		if (name.toLowerCase().indexOf(mQuickSearchFilter)>-1)
			return true;
		
		// Check the description as well
		String dsc = o.getDescription();
		if (dsc!=null) {
			dsc=dsc.toLowerCase();
			if (dsc.indexOf(mQuickSearchFilter)>-1)
				return true;
		}
		
		return false;
	}

	public String getQuickSearchFilter() {
		return mQuickSearchFilter;
	}
}
