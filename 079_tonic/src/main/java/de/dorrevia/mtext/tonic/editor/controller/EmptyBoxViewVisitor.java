package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Used to find an empty box view at a specific position.
 * <p>
 * If the last {@link BoxView} the position is inside of is {@link BoxView#isEmpty()}, it is returned, otherwise the
 * last visited box view.
 */
@SuppressWarnings("javadoc")
class EmptyBoxViewVisitor extends SelectedViewVisitorForTooltip {
    private BoxView mSelectedBoxView;

    public EmptyBoxViewVisitor() {
    }

    /**
     * Returns the empty box view at the given point, or the last visited box view when the matched
     * box is not empty.
     */
    BoxView findEmptyView(PageView parent, int xOffsetPT, int yOffsetPT) {
        init(Point.valueOf(xOffsetPT, yOffsetPT), true, true);
        parent.accept(this, null);
        return getEmptyView();
    }

    /**
     * Keeps the latest box view the base class matched, so a box matched later replaces an earlier
     * one.
     */
    @Override
    protected boolean calculatePosition(ParentedView element) {
        boolean result = super.calculatePosition(element);
        if (result && element instanceof BoxView) {
            mSelectedBoxView = (BoxView) element;
        }
        return result;
    }

    /**
     * Ends the whole visit once the kept box closes empty, so no later box can replace it.
     */
    @Override
    protected ViewVisitorResult endBoxView(BoxView element) {
        if (mSelectedBoxView == element && mSelectedBoxView.isEmpty()) {
            return ViewVisitorResult.ABORT;
        }
        return super.endBoxView(element);
    }

    /**
     * Also falls back to getLastBoxView() when nothing matched.
     */
    BoxView getEmptyView() {
        return mSelectedBoxView != null && mSelectedBoxView.isEmpty() ? mSelectedBoxView : getLastBoxView();
    }
}
