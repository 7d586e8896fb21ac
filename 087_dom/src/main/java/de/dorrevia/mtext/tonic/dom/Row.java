/*
 * Row is a table row in the document tree: its parent is a TableElement and its children are
 * RowChild elements. Visits route to the visitor's row start and end hooks. A nested Builder
 * creates rows for a given parent, and the same builder backs getBuilder, copying and undelete.
 * Undelete keeps the current parent beside a builder that has no parent.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class Row extends NonLeafContentElement<TableElement, RowChild, Row, RowStyle, RowParentContentElement>
        implements TableChild<TableElement, RowChild>, RowElement<TableElement, RowChild> {

    protected Row(TableElement parent) {
        super(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitRowStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitRowEnd(this, currentResult);
    }

    @Override
    protected RowStyle createEmptyStyle() {
        // The empty style is bound to this row through setElement, so it refers back to its owner.
        return RowStyle.builder().setElement(this).build();
    }

    @Override
    public Class<RowStyle> getStyleType() {
        return RowStyle.class;
    }

    @Override
    public Builder getBuilder(TableElement parent) {
        return builder(parent);
    }

    public static Builder builder(TableElement parent) {
        return new Builder(parent);
    }

    public static class Builder extends NonLeafContentElement.Builder<Row, Builder, TableElement> {

        private Builder(TableElement parent) {
            super(parent);
        }

        @Override
        protected Row createInstance() {
            // mParent is the table passed to builder(parent), or null when the builder comes from
            // undelete.
            return new Row(mParent);
        }
    }

    @Override
    public Undelete<Row> createUndelete() {
        // The row's current parent is captured here so that it is still available when the row is
        // undeleted.
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<Row, Builder> {
        protected UndeleteImpl(Row element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // The builder starts with a null parent, and the parent given to the constructor is
            // passed to the superclass instead.
            return Row.builder(null);
        }
    }

    @Override
    protected Builder createCopyBuilder(TableElement parent) {
        return builder(parent);
    }

    public Table getParentTable() {
        // The lookup is delegated to Table's static helper and not read from the direct parent.
        return Table.getParentTable(this);
    }
}
