/*
 * A top-to-bottom box for one column that reports itself through the column visitor callbacks and
 * anchors initial dimensions for boxes nested below it.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;

import java.util.Map;

/**
 * BoxView representing a typographical column.
 *
 * @see BoxView
 * @see ParentedView
 */
public class ColumnView extends BoxView {

    public ColumnView(ParentedView parent) {
        super(parent);
    }

    @Override
    protected ViewVisitorResult startVisit(ViewVisitor handler, Map userData) {
        return handler.visitColumnStart(this, userData);
    }

    @Override
    protected ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) {
        return handler.visitColumnEnd(this, currentResult);
    }

    @Override
    public DimensionsContainer getInitialDimensions() {
        // A new container is built on each call from the current position and size, so later moves
        // or resizes show up in the next result.
        return new DimensionsContainer(getPosition(), getSize());
    }
}
