package de.dorrevia.mtext.tonic.format.dimension;

/**
 * A helper which holds size values for an element. This helper supports
 * * spacing (in the main content direction)
 * * content (in the main direction)
 */
public class ElementSizeManager {
	
	protected int mSpacing;
	protected int mContentSize;
	
	/**
	 * sizeId is not stored here.
	 */
	public ElementSizeManager(String sizeId) {
	}

	public void setContentSize(int size) {
		mContentSize = size;
	}
	
	public void setSpacingSize(int spacing) {
		mSpacing = spacing;
	}
	
	/**
	 * Does nothing here. Subclasses can override it to finish size bookkeeping.
	 */
	public void finishSizeRecords() {
	}
	

}
