/*
 * Rule deciding whether a region is placed on a page, given whether that page is the last one.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum RegionProduceOnLastPage {

	ONLY {
		@Override public boolean shouldBeInserted(boolean lastPage) { return lastPage; }
	},

	AVOID {
		@Override public boolean shouldBeInserted(boolean lastPage) { return !lastPage; }
	},

	DEFAULT {
		@Override public boolean shouldBeInserted(boolean lastPage) { return true; }
	};

	public abstract boolean shouldBeInserted(boolean lastPage);

}
