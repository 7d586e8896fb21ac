/*
 * Models a table header: a row-holding element owned by a Table that also records the occurrences
 * on which it appears, ALL by default. Builders attach a new header to its table through addHeader
 * and copy the occurrence together with the inherited state. Moves become table move operations,
 * and the header refuses to leave its table. Undeleting uses a parentless builder and then puts
 * back the saved occurrence.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrence;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * A Header inside a table. Can contain rows.
 */
public class TableHeader
        extends NonLeafContentElement<Table, TableChild, TableHeader, TableHeaderStyle, Table>
        implements TableElement<Table, TableChild>, RowParentContentElement {

    /**
     * Defaults to ALL; the setter accepts null, while the builder's setter skips null and leaves
     * this value in place.
     */
    private TableHeaderOccurrence mOccurrence = TableHeaderOccurrence.ALL;

    protected TableHeader(Table parent) {
        super(parent);
    }

    public void setOccurrence(TableHeaderOccurrence occurrence) {
        mOccurrence = occurrence;
    }

    public TableHeaderOccurrence getOccurrence() {
        return mOccurrence;
    }

    @SuppressWarnings("unchecked")
    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, @SuppressWarnings("rawtypes") Map userData)
            throws DOMVisitorException {
        return visitor.visitTableHeaderStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitTableHeaderEnd(this, currentResult);
    }

    @Override
    protected TableHeaderStyle createEmptyStyle() {
        return TableHeaderStyle.builder().setElement(this).build();
    }

    @Override
    public Class<TableHeaderStyle> getStyleType() {
        return TableHeaderStyle.class;
    }

    @Override
    public Builder getBuilder(Table parent) {
        return TableHeader.builder(parent);
    }

    /**
     * A builder to create receiver instances. Default is {@link TableHeaderOccurrence#ALL}.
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
            extends NonLeafContentElement.Builder<TableHeader, Builder, Table> {

        private Builder(Table parent) {
            super(parent);
        }

        /**
         * Attaches the header on both sides, first in the table through addHeader and then by
         * setting the parent; a null parent leaves the header unattached.
         */
        @Override
        public void addToParent(TableHeader builtInstance) {
            if (mParent != null) {
                mParent.addHeader(builtInstance);
                builtInstance.setParent(mParent);
            }
        }

        @Override
        protected TableHeader createInstance() {
            return new TableHeader(mParent);
        }

        /**
         * Skips a null occurrence, so a fresh instance stays at ALL and a copied one keeps its
         * earlier value.
         */
        public Builder setOccurrence(TableHeaderOccurrence occurrence) {
            if (occurrence != null) {
                getBuiltInstance().setOccurrence(occurrence);
            }
            return this;
        }

        /**
         * Copies the occurrence only after the inherited copy has run, taking it from the source
         * header's field.
         */
        @Override
        public Builder copyFrom(TableHeader instanceToCopy) {
            super.copyFrom(instanceToCopy);
            setOccurrence(instanceToCopy.mOccurrence);
            return this;
        }
    }

    /**
     * Always reports that a header may not be moved out of its parent.
     */
    @Override
    public boolean canMoveOut() {
        return false;
    }

    /**
     * Wraps the move in the table's move operation, naming this header as the moved element.
     */
    @Override
    protected Operation moveElement(TreePosition newPosition) {
        return new Table.MoveOperation(newPosition, this);
    }

    /**
     * Also passes the original position on to the table move operation.
     */
    @Override
    protected Operation moveElement(TreePosition newPosition, TreePosition originalPosition) {
        return new Table.MoveOperation(newPosition, originalPosition, this);
    }

    @Override
    public Undelete<TableHeader> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl
            extends NonLeafContentElementUndeleteImpl<TableHeader, Builder> {

        /**
         * Restores the occurrence of the deleted header after the inherited builder setup.
         */
        @Override
        protected void initializeBuilder(TableHeader element, Builder builder) {
            super.initializeBuilder(element, builder);
            builder.setOccurrence(element.getOccurrence());
        }

        protected UndeleteImpl(TableHeader element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // With a null parent, addToParent does nothing, so no header is added to a table here.
            return TableHeader.builder(null);
        }
    }
}
