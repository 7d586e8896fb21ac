package de.dorrevia.mtext.tonic.view;

import java.util.Map;

/**
 * Represents a table cell containing other view elements. Children are evaluated according to properties of the
 * TableView and the RowView.
 *
 * @see ParentedView
 * @see TableView
 * @see RowView
 */
public class CellView extends BoxView {

    CellView(RowView parent) {
        super(parent);
    }

    @Override
    public ViewVisitorResult startVisit(ViewVisitor handler, Map userData) {
        return handler.visitCellStart(this, userData);
    }

    @Override
    public ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) {
        return handler.visitCellEnd(this, currentResult);
    }

    /**
     * Returns the nearest enclosing RowView or null if there is none.
     */
    public RowView getRow() {
        // This searches every ancestor, not only the direct parent, so boxes may sit between the
        // cell and its row.
        ParentedView parent = getParent();
        while(parent != null) {
            if(parent instanceof RowView)
                return (RowView)parent;
            parent = parent.getParent();
        }
        return null;
    }
}
