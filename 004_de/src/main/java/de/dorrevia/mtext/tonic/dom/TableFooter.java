/*
 * Models a table footer: a row-holding child of a Table with an occurrence setting that defaults
 * to ALL. The builder registers a footer with its table through addFooter and carries the
 * occurrence over when copying or undeleting. Moves are handled by Table.MoveOperation, and
 * canMoveOut returns false, which keeps the footer from being moved out of its table.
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

public class TableFooter extends NonLeafContentElement<Table, TableChild, TableFooter, TableFooterStyle, Table> implements TableElement<Table, TableChild>, RowParentContentElement {
    /**
     * Rebuilds a deleted footer, restoring the occurrence on top of the base content-element
     * state.
     */
    private static class UndeleteImpl extends NonLeafContentElementUndeleteImpl<TableFooter, TableFooter.Builder> {
        @Override
        protected void initializeBuilder(TableFooter element, TableFooter.Builder builder) {
            super.initializeBuilder(element, builder);
            // Goes through the builder setter, which ignores a null occurrence.
            builder.setOccurrence(element.getOccurrence());
        }

        protected UndeleteImpl(TableFooter element, Element parent) {
            super(element, parent);
        }

        @Override
        protected TableFooter.Builder createBuilder() {
            // The builder is created without a table.
            return new TableFooter.Builder(null);
        }
    }

    public static class Builder extends NonLeafContentElement.Builder<TableFooter, TableFooter.Builder, Table> {
        private Builder(final Table parent) {
            super(parent);
        }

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

        public TableFooter.Builder setOccurrence(final TableFooterOccurrence occurrence) {
            // A null occurrence is ignored, so the footer keeps its current value, which is ALL by
            // default.
            if (occurrence != null) {
                getBuiltInstance().setOccurrence(occurrence);
            }
            return this;
        }

        @Override
        public TableFooter.Builder copyFrom(TableFooter instanceToCopy) {
            super.copyFrom(instanceToCopy);
            // Runs after the base copy, so the copied occurrence replaces the default.
            setOccurrence(instanceToCopy.mOccurrence);
            return this;
        }
    }

    /**
     * The default used when neither the builder nor a copy supplies a value.
     */
    private TableFooterOccurrence mOccurrence = TableFooterOccurrence.ALL;

    protected TableFooter(final Table parent) {
        super(parent);
    }

    public void setOccurrence(final TableFooterOccurrence occurrence) {
        // Unlike the builder setter, this stores any value, including null.
        this.mOccurrence = occurrence;
    }

    public TableFooterOccurrence getOccurrence() {
        return mOccurrence;
    }

    public DOMVisitorResult doStartVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException {
        return visitor.visitTableFooterStart(this, userData);
    }

    public DOMVisitorResult doEndVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitTableFooterEnd(this, currentResult);
    }

    protected TableFooterStyle createEmptyStyle() {
        return TableFooterStyle.builder().setElement(this).build();
    }


    public Class<TableFooterStyle> getStyleType() {
        return TableFooterStyle.class;
    }

    protected Operation moveElement(final TreePosition newPosition) {
        // Moves go through the table's own move operation rather than the generic element move.
        return new Table.MoveOperation(newPosition, this);
    }

    protected Operation moveElement(final TreePosition newPosition, final TreePosition originalPosition) {
        return new Table.MoveOperation(newPosition, originalPosition, this);
    }

    /**
     * Returning false reports that the footer cannot be moved out of its table.
     */
    public boolean canMoveOut() {
        return false;
    }

    @Override
    public Builder getBuilder(final Table parent) {
        return builder(parent);
    }

    /**
     * Gets a builder for {@link TableFooter}
     *
     * @param parent the element to which this element shall be added to
     * @return a builder
     */
    public static Builder builder(final Table parent) {
        return new Builder(parent);
    }

    @Override
    protected Builder createCopyBuilder(Table parent) {
        return builder(parent);
    }

    @Override
    public Undelete<TableFooter> createUndelete() {
        // The undelete keeps the current parent so the footer can be rebuilt under it.
        return new UndeleteImpl(this, getParent());
    }

}
