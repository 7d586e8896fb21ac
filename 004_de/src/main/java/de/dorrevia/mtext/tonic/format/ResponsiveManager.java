/*
 * Holds the views registered for responsive filling, each at most once in insertion order, and
 * reports whether the page layout provider has resolved a responsive layout.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.format.helper.PageLayoutProvider;
import de.dorrevia.mtext.tonic.view.ParentedView;

import java.util.ArrayList;
import java.util.List;

public class ResponsiveManager {

	private List<ParentedView> mResponsiveFillViewsList = new ArrayList<ParentedView>();
	private PageLayoutProvider mLayoutProvider;

	public ResponsiveManager() {

	}

	public void addResponsiveFillView(ParentedView view) {
		// The contains check uses equals and scans the list, so adding the same view twice keeps a
		// single entry.
		if (!mResponsiveFillViewsList.contains(view)) {
			mResponsiveFillViewsList.add(view);
		}
	}

	public List<ParentedView> getResponsiveFillViews() {
		return mResponsiveFillViewsList;
	}

	/**
	 * Returns the width of the current region; always 0.
	 */
	public int getRegionWidth() {
		return 0;
	}

	/**
	 * Indicates whether a responsive layout could be resolved or not.
	 */
	public boolean isResponsiveLayoutSet() {
		// Without a provider, or while the provider resolves no layout, the result is false.
		if (mLayoutProvider != null) {
			if (mLayoutProvider.getResolvedResponsiveLayout() != null) {
				return true;
			}
		}
		return false;
	}

	public void setLayoutProvider(PageLayoutProvider layoutProvider) {
		mLayoutProvider = layoutProvider;
	}

}
