/*
 * Holds the list of selected views that concrete selection strategies fill, and reports every
 * removal to the TextSelectionHandler passed in at construction. Clearing everything fires a
 * views-removed event. Truncating from an index drops the entries from that index onward and fires
 * a removal event carrying that index.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.ParentedView;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract implementation of SelectionStrategy.
 */
abstract class AbstractSelectionStrategy implements SelectionStrategy {
    protected final TextSelectionHandler mHandler;
    protected List<ParentedView> mSelectedViews = new ArrayList<>();

    protected AbstractSelectionStrategy(TextSelectionHandler handler) {
        mHandler = handler;
    }

    @Override
    public List<ParentedView> getSelectedViews() {
        return mSelectedViews;
    }

    @Override
    public void removeSelection() {
        mSelectedViews.clear();
        mHandler.fireTextSelectionViewsRemoved();
    }

    @Override
    public void removeSelection(int fromIndex) {
        // Removing from the end keeps the lower indices stable. A fromIndex at or beyond the size
        // removes nothing, but the event is still fired.
        for (int i = mSelectedViews.size() - 1; i >= fromIndex; i--) {
            mSelectedViews.remove(i);
        }
        mHandler.fireTextSelectionRemoved(fromIndex);
    }

    TextSelectionHandler getSelectionHandler() {
        return mHandler;
    }
}
