/*
 * Keeps one running total of content sizes that several areas add to and subtract from; a size
 * registered twice counts twice, and clear resets the total to 0.
 */
package de.dorrevia.mtext.tonic.format.dimension;

/**
 * Let different areas register and share their content size.
 *
 */
public class SharedSizeRegister implements ContentSizeAware {

    private int mContentSizes;

    public void registerContentSize(int contentSize) {
        mContentSizes += contentSize;
    }

    /**
     * Undoes a registration only when given the same value that was registered.
     */
    public void removeContentSize(int contentSize) {
        mContentSizes -= contentSize;
    }

    public void clear() {
        mContentSizes = 0;
    }

    @Override
    public int getContentSize() {
        return mContentSizes;
    }
}
