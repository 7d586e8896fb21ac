/*
 * Models a table footer: a row-holding element owned by a Table that also records the occurrences
 * on which it appears, ALL by default. Builders register a new footer with its table through
 * addFooter and copy the occurrence along with the inherited state. Moves are expressed as table
 * move operations, and the footer refuses to be moved out of its table. Undeleting rebuilds it
 * from a parentless builder and then restores the saved occurrence.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.TableFooterStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrence;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * A footer inside a table. Can contain rows.
 */
public class TableFooter
        extends NonLeafContentElement<Table, TableChild, TableFooter, TableFooterStyle, Table>
        implements TableElement<Table, TableChild>, RowParentContentElement {

    /**
     * Starts as ALL; the builder overwrites it only with non-null values, while the public setter
     * stores whatever it receives, null included.
     */
    private TableFooterOccurrence mOccurrence = TableFooterOccurrence.ALL;

    protected TableFooter(Table parent) {
        super(parent);
    }

    public void setOccurrence(TableFooterOccurrence occurrence) {
        mOccurrence = occurrence;
    }

    public TableFooterOccurrence getOccurrence() {
        return mOccurrence;
    }

    @SuppressWarnings("unchecked")
    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, @SuppressWarnings("rawtypes") Map userData)
            throws DOMVisitorException {
        return visitor.visitTableFooterStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitTableFooterEnd(this, currentResult);
    }

    @Override
    protected TableFooterStyle createEmptyStyle() {
        return TableFooterStyle.builder().setElement(this).build();
    }

    @Override
    public Class<TableFooterStyle> getStyleType() {
        return TableFooterStyle.class;
    }

    /**
     * Delegates the move to the table's own move operation, which receives this footer as the
     * element being moved.
     */
    @Override
    protected Operation moveElement(TreePosition newPosition) {
        return new Table.MoveOperation(newPosition, this);
    }

    /**
     * Variant that also carries the position the footer came from and passes it through to the
     * table move operation.
     */
    @Override
    protected Operation moveElement(TreePosition newPosition, TreePosition originalPosition) {
        return new Table.MoveOperation(newPosition, originalPosition, this);
    }

    /**
     * Always reports that the footer may not be moved out of its parent.
     */
    @Override
    public boolean canMoveOut() {
        return false;
    }

    @Override
    public Builder getBuilder(Table parent) {
        return TableFooter.builder(parent);
    }

    /**
     * A builder to create receiver instances. Default is {@link TableFooterOccurrence#ALL}.
     */
    public static Builder builder(Table parent) {
        return new Builder(parent);
    }

    @Override
    protected Builder createCopyBuilder(Table parent) {
        return builder(parent);
    }

    /**
     * Builder for creating receiver instances.
     */
    public static class Builder
            extends NonLeafContentElement.Builder<TableFooter, Builder, Table> {

        private Builder(Table parent) {
            super(parent);
        }

        /**
         * Links the footer both ways: the table records it through addFooter, then the footer's
         * parent is set. With a null parent, which the undelete builder uses, nothing is attached.
         */
        @Override
        public void addToParent(TableFooter builtInstance) {
            if (mParent != null) {
                mParent.addFooter(builtInstance);
                builtInstance.setParent(mParent);
            }
        }

        @Override
        protected TableFooter createInstance() {
            return new TableFooter(mParent);
        }

        /**
         * Ignores a null occurrence, so the instance keeps its current value, which is ALL for a
         * fresh instance.
         */
        public Builder setOccurrence(TableFooterOccurrence occurrence) {
            if (occurrence != null) {
                getBuiltInstance().setOccurrence(occurrence);
            }
            return this;
        }

        /**
         * Copies the inherited state first, then reads the occurrence straight from the field of
         * the source footer.
         */
        @Override
        public Builder copyFrom(TableFooter instanceToCopy) {
            super.copyFrom(instanceToCopy);
            setOccurrence(instanceToCopy.mOccurrence);
            return this;
        }
    }

    @Override
    public Undelete<TableFooter> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl
            extends NonLeafContentElementUndeleteImpl<TableFooter, Builder> {

        /**
         * On top of the inherited restoration, reapplies the occurrence of the deleted footer so
         * the rebuilt footer matches it.
         */
        @Override
        protected void initializeBuilder(TableFooter element, Builder builder) {
            super.initializeBuilder(element, builder);
            builder.setOccurrence(element.getOccurrence());
        }

        protected UndeleteImpl(TableFooter element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // Because the parent is null, addToParent skips registration with any table.
            return TableFooter.builder(null);
        }
    }

}
