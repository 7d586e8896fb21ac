/*
 * Immutable pair of a content view and a top flag, passed as one value to scrolling code.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.ContentView;

public class ScrollViewParameter {

    private final ContentView mView;
    private final boolean mTop;

    public ScrollViewParameter(ContentView view, boolean top) {
        mView = view;
        mTop = top;
    }

    public ContentView getView() {
        return mView;
    }

    public boolean isTop() {
        return mTop;
    }
}
