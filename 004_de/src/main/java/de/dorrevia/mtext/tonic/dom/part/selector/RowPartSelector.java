/*
 * Defines the part selector variant used inside a row, through which row-level parts are chosen.
 * Objects are created only through the static builder, whose createInstance supplies the concrete
 * class. The same builder serves copying, undoing a deletion and the generic getBuilder hook.
 * Because the class is both a row element and a row selector child, row selectors can nest, and
 * the visitor hooks dispatch row-specific start and end callbacks.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * Part selector within a row
 *
 * @see de.dorrevia.mtext.tonic.dom.RowElement
 */
public class RowPartSelector extends PartSelector<RowElement, RowPartSelectorChild, RowPartSelector>
    implements RowElement<RowElement, RowPartSelectorChild>, RowChild<RowElement, RowPartSelectorChild>, RowPartSelectorChild<RowElement, RowPartSelectorChild>
{
    /**
     * Supports undoing a delete. It hands the element and its parent at creation time to the
     * shared base class, while its builder starts with no parent.
     */
    private static class UndeleteImpl extends PartSelectorUndeleteImpl
    {
        protected UndeleteImpl(RowPartSelector element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            return builder(null);
        }
    }

    public static class Builder extends PartSelector.Builder<RowPartSelector, Builder, RowElement>
    {
        /**
         * Private, so row selectors are built only via builder(). The parent goes to the base
         * builder, which provides mParent to createInstance.
         */
        private Builder(RowElement parent)
        {
            super(parent);
        }

        @Override
        protected RowPartSelector createInstance()
        {
            return new RowPartSelector(mParent);
        }
    }

    protected RowPartSelector(RowElement parent)
    {
        super(parent);
    }

    public static Builder builder(RowElement parent)
    {
        return new Builder(parent);
    }

    @Override
    public Undelete<RowPartSelector> createUndelete()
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
        // Each selected part below this selector becomes a row part instance. isValidInstanceType
        // accepts exactly that type, so both methods must change together.
        return RowPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance)
    {
        return instance instanceof RowPartInstance;
    }

    @Override
    public boolean canAcceptChild(Element child)
    {
        // This class implements RowPartSelectorChild itself, so a row selector may contain another
        // row selector.
        if (child instanceof RowPartSelectorChild)
            return true;
        return false;
    }

    //
    // RowPartSelectorChild implementation
    //
    @Override
    public Builder getBuilder(RowElement parent)
    {
        return builder(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        // Dispatches to the row-specific visitor callback, so visitors can tell this selector
        // apart from section and table selectors.
        return visitor.visitRowPartSelectorStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return visitor.visitRowPartSelectorEnd(this, currentResult);
    }

    @Override
    protected Builder createCopyBuilder(RowElement parent)
    {
        // Copies are built under the given parent, not the parent of the source.
        return builder(parent);
    }
}
