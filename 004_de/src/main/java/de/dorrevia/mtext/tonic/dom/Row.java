/*
 * Represents a table row in the document tree: a non-leaf content element whose parent is a
 * TableElement, styled with a RowStyle. Instances are made through Builder, which hands its stored
 * parent to the constructor. Visits are sent to the visitor's row callbacks, and deletion can be
 * reversed through an UndeleteImpl that rebuilds the row with a fresh builder.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class Row extends NonLeafContentElement<TableElement, RowChild, Row, RowStyle, RowParentContentElement> implements
        TableChild<TableElement, RowChild>, RowElement<TableElement, RowChild> {

    // implementation of Undelete interface
    private static class UndeleteImpl extends NonLeafContentElementUndeleteImpl<Row, Builder> {
        /**
         * Records the row and the parent it had, so that the row can be restored under that
         * parent.
         */
        protected UndeleteImpl(final Row element, final Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // The builder gets a null parent because the parent to restore under is kept by the
            // superclass.
            return Row.builder(null);
        }
    }

    public static class Builder extends NonLeafContentElement.Builder<Row, Builder, TableElement> {
        private Builder(final TableElement parent) {
            super(parent);
        }

        @Override
        protected Row createInstance() {
            // The builder's stored parent is cast to TableElement; the constructor requires that
            // type.
            return new Row((TableElement) mParent);
        }
    }

    protected Row(final TableElement parent) {
        super(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException {
        return visitor.visitRowStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitRowEnd(this, currentResult);
    }

    @Override
    protected RowStyle createEmptyStyle() {
        // The empty style is built already linked to this row.
        return RowStyle.builder().setElement(this).build();
    }

    @Override
    public Class<RowStyle> getStyleType() {
        return RowStyle.class;
    }

    @Override
    public Row.Builder getBuilder(final TableElement parent) {
        return Row.builder(parent);
    }

    public static Builder builder(final TableElement parent) {
        return new Builder(parent);
    }

    @Override
    protected Builder createCopyBuilder(final TableElement parent) {
        return builder(parent);
    }

    public Table getParentTable() {
        // Finding the enclosing table is left to Table.getParentTable.
        return Table.getParentTable(this);
    }

    @Override
    public Undelete<Row> createUndelete() {
        // Captures the current parent at the time of the call, so it should be called before the
        // row is detached.
        return new UndeleteImpl(this, getParent());
    }
}
