/*
 * Defines the part selector variant used within a table cell, through which table-level parts are
 * chosen. Objects are created only through the static builder, whose createInstance supplies the
 * concrete class. That same builder is used for copying, for undoing a deletion and by the
 * getBuilder hook. Because the class is also a table selector child, canAcceptChild lets table
 * selectors nest. The visitor hooks dispatch table-specific start and end callbacks.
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
 * Part selector within a table (cell)
 *
 * @see de.dorrevia.mtext.tonic.dom.TableElement
 */
public class TablePartSelector extends PartSelector<TableElement, TablePartSelectorChild, TablePartSelector>
    implements TableElement<TableElement, TablePartSelectorChild>, TableChild<TableElement, TablePartSelectorChild>,
    TablePartSelectorChild<TableElement, TablePartSelectorChild>
{
    /**
     * Supports undoing a delete. It passes the element and its parent at creation time to the
     * shared base class, and builds with no parent.
     */
    private static class UndeleteImpl extends PartSelectorUndeleteImpl
    {
        protected UndeleteImpl(TablePartSelector element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            return builder(null);
        }
    }

    public static class Builder extends PartSelector.Builder<TablePartSelector, Builder, TableElement>
    {
        /**
         * Private, so table selectors are created only through builder(). The parent goes to the
         * base builder, which provides mParent to createInstance.
         */
        private Builder(TableElement parent)
        {
            super(parent);
        }

        @Override
        protected TablePartSelector createInstance()
        {
            return new TablePartSelector(mParent);
        }
    }

    protected TablePartSelector(TableElement parent)
    {
        super(parent);
    }

    public static Builder builder(TableElement parent)
    {
        return new Builder(parent);
    }

    @Override
    public Undelete<TablePartSelector> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

    //
    // PartSelector implementation
    //
    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(
        AbstractPartInstanceParent parent)
    {
        // Each selected part below this selector becomes a table part instance.
        // isValidInstanceType accepts exactly that type, so changing one method means changing the
        // other.
        return TablePartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance)
    {
        return instance instanceof TablePartInstance;
    }

    @Override
    public boolean canAcceptChild(Element child)
    {
        // Only table selector children are allowed, and this class counts as one, so a table
        // selector can contain another.
        if (child instanceof TablePartSelectorChild)
            return true;
        return false;
    }

    //
    // TablePartSelectorChild implementation
    //
    @Override
    public Builder getBuilder(TableElement parent)
    {
        return builder(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        // Dispatches to the table-specific visitor callback, separate from the row and section
        // selector callbacks.
        return visitor.visitTablePartSelectorStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return visitor.visitTablePartSelectorEnd(this, currentResult);
    }

    @Override
    protected Builder createCopyBuilder(TableElement parent)
    {
        // Copies are placed under the supplied parent rather than the source's parent.
        return builder(parent);
    }
}
