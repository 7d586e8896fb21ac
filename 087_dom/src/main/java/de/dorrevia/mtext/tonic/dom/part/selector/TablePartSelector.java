/*
 * Models a part selector placed among table elements; it is a table element, a table child and a
 * table-selector child, so one table selector may contain another. The Builder's createInstance
 * supplies the concrete class, and builder() is the single route used by getBuilder,
 * createCopyBuilder and the undo helper. Part instances are TablePartInstance objects, and a
 * DOMVisitor gets table-specific start and end calls.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * A {@link PartSelector} within the context of a {@link TableElement}.
 *
 */
public class TablePartSelector extends PartSelector<TableElement, TablePartSelectorChild, TablePartSelector> implements TableElement<TableElement, TablePartSelectorChild>, TableChild<TableElement, TablePartSelectorChild> , TablePartSelectorChild<TableElement, TablePartSelectorChild> {

    // -----------------------------------------------------
    // Constructor, builder
    // -----------------------------------------------------

    protected TablePartSelector(TableElement parent) {
        // Protected so construction goes through builder(); the parent can be null when the undo
        // helper builds one.
        super(parent);
    }

    /**
     * Each call returns a fresh Builder bound to the given parent.
     */
    public static Builder builder(TableElement parent) {
        return new Builder(parent);
    }

    public static class Builder extends PartSelector.Builder<TablePartSelector, Builder, TableElement> {

        private Builder(TableElement parent) {
            super(parent);
        }

        @Override
        protected TablePartSelector createInstance() {
            return new TablePartSelector(mParent);
        }
    }

    // -----------------------------------------------------
    // Overridden/implemented Element methods
    // -----------------------------------------------------

    @Override
    public Undelete<TablePartSelector> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl extends PartSelector.PartSelectorUndeleteImpl {

        protected UndeleteImpl(TablePartSelector element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // Passes null as the builder parent, since the constructor has already handed the
            // parent to PartSelectorUndeleteImpl.
            return builder(null);
        }
    }

    // -----------------------------------------------------
    // Overridden/implemented AbstractPart methods
    // -----------------------------------------------------

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
        // Selects the instance builder so instances of this part come from TablePartInstance's
        // builder under the given parent.
        return TablePartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        // Kept in step with getInstanceBuilder; any other instance type is rejected.
        return instance instanceof TablePartInstance;
    }

    @Override
    public boolean canAcceptChild(Element child) {
        // TablePartSelectorChild includes this class, so table selectors can nest; every other
        // element is refused.
        if(child instanceof TablePartSelectorChild) {
            return true;
        }

        return false;
    }

    @Override
    public Builder getBuilder(TableElement parent) {
        return builder(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        // Routes to the table-specific visitor method, passing userData through as given.
        return visitor.visitTablePartSelectorStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitTablePartSelectorEnd(this, currentResult);
    }

    @Override
    protected Builder createCopyBuilder(TableElement parent) {
        // Copies and getBuilder both use a fresh builder under the supplied parent.
        return builder(parent);
    }
}
