/*
 * Combines the border, padding and margin values that the style superclass derives with the
 * content width and height reported by a ContentAware to compute outer box sizes. Content size
 * plus border and padding gives the view size, and adding margins on top gives the element size.
 */
package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.format.helper.ContentAware;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class DimensionPropertiesHandler<E extends ContentElement, V extends BoxView> extends StyleDimensionHandler<E> {
	
	
	private final ContentAware mContentAware;
	
	public DimensionPropertiesHandler(ContentAware contentAware) {
		super(contentAware.getContentStyle());
		
		mContentAware = contentAware;
	}
	
	public DimensionPropertiesHandler(ContentAware contentAware,
	                                  boolean borderInsidePadding,
	                                  int firstLastFlags, boolean mirrorForRtl) {
		super(contentAware.getContentStyle(), borderInsidePadding, firstLastFlags, mirrorForRtl);
		
		mContentAware = contentAware;
	}

	
	
	public int getViewSizeX() {
		return mContentAware.getContentWidth() + getHorizontalBorderPadding(true);
	}
	
	public int getViewSizeY() {
		// The vertical extent uses getContentSize, the main-direction content size, rather than a
		// separate height value.
		return mContentAware.getContentSize() + getVerticalBorderPadding(true); 
	}
	
	
	public Point getElementSize() {
		// Example: content 100x40 with border plus padding of 10 each way and margins of 4 each
		// way gives a 110x50 view and a 114x54 element.
		int marginWidth = getHorizontalMargin(true);
		int marginHeight = getVerticalMargin(true);
		
		return Point.valueOf(
				getViewSizeX() + marginWidth,
				getViewSizeY() + marginHeight
				);
	}
	
	/**
	 * The position comes straight from the content provider and is not offset by margins here.
	 */
	public Point getBorderBoxPosition() {
		return mContentAware.getTopLeft();
	}
	
	public Point getBorderBoxSize() {
		// Same total as the view size, but summed from border and padding separately, with margins
		// left out.
		int width = getHorizontalBorder(true) + getHorizontalPadding(true) + mContentAware.getContentWidth();
		int height = getVerticalBorder(true) + getVerticalPadding(true) + mContentAware.getContentSize();
		
		return Point.valueOf(width, height);
	} 
	
}
