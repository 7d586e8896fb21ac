package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Helper to implement the {@link SizeProvider} interface. 
 */
public abstract class AbstractSizeProvider implements SizeProvider, SizeAware {

    // sum of current content height (yPos):
	private int mContentSize;
	
	private int mBreakingSize;
	// restricted horizontal space left for this block:
	private int mBreakingWidth;
	
	// current width of the surrounding box, null until a width has been set:
	private Integer mContentWidth;
	
    @Override
    public int getContentSize() {
    	return mContentSize;
    }

    @Override
    public void addContentSize(int value) {
    	mContentSize += value;
    }

    @Override
    public void setContentSize(int value) {
    	// Never shrinks, so the larger value wins. For example, a current 120 set to 80 stays 120.
    	mContentSize = Math.max(value, mContentSize);
    }

    public void switchContentWidthAndHeight() {
        int tmp = mContentSize;
        // The width falls back to the breaking width when none has been set. After a switch the
        // width is always set, to the old height.
        mContentSize = mContentWidth == null ? mBreakingWidth : mContentWidth;
        mContentWidth = tmp;
    }
	
	@Override
	public void setContentWidth(int contentWidth) {
		// -1 means no width yet, so the first width of zero or more is taken. After that the width
		// only grows.
		int currentWidth = mContentWidth != null ? mContentWidth : -1;
		if (contentWidth > currentWidth) {
			mContentWidth = contentWidth;
		}
	}

	@Override
	public int getBreakingSize() {
		return mBreakingSize;
	}

	@Override
	public void setBreakingSize(int breakingSize) {
		mBreakingSize = breakingSize;
	}
	
	
	/**
	 * Returns the current content width, or the breaking width if no content width has been set.
	 * @return the content width
	 */
	@Override
	public int getContentWidth() {
		if (mContentWidth != null) {
			return mContentWidth;
		}
		return getBreakingWidth();
	}
	
	@Override
	public int getBreakingWidth() {
		return mBreakingWidth;
	}
	
	/**
	 * The width, which remains for the following elements in the current line (without margin).
	 */
	int getRemainingWidth() {
		// TODO: adjust value regarding to floating elements
		return getContentWidth();
	}
	
	@Override
	public void setBreakingWidth(int breakingWidth) {
		mBreakingWidth = breakingWidth;
	}

	@Override
	public Point getSize() {
		return Point.valueOf(getContentWidth(), getContentSize());
	}
	
	

}
