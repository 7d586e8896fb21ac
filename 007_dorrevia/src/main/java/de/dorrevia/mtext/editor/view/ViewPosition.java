/*
 * Pairs a formatted view with an integer index; both are set by the package-private constructor
 * and never changed afterwards.
 */
package de.dorrevia.mtext.editor.view;

public class ViewPosition {
    private FormattedView mItem;
    private int mIndex;

    ViewPosition(FormattedView view, int index) {
        mItem = view;
        mIndex = index;
    }

    public FormattedView getItem() {
        return mItem;
    }

    public int getIndex() {
        return mIndex;
    }
}
