/*
 * Carries the arguments of a hyperlink action: the view involved, a clicked flag and a show flag,
 * all fixed at construction.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.ParentedView;

@SuppressWarnings("javadoc")
public class HyperlinkActionParameter {
    private final ParentedView mView;

    private final boolean mClicked;

    private final boolean mShow;

    public HyperlinkActionParameter(ParentedView view, boolean clicked, boolean show) {
        mView = view;
        mClicked = clicked;
        mShow = show;
    }

    public ParentedView getView() {
        return mView;
    }

    public boolean isClicked() {
        return mClicked;
    }

    public boolean isShow() {
        return mShow;
    }
}
