/*
 * Defines the part selector variant used inside a section, through which section-level parts are
 * chosen. Objects are created only through the static builder, whose createInstance supplies the
 * concrete class, and that builder also backs copying, undoing a deletion and the getBuilder hook.
 * Besides acting as a section element and section child, the class implements the container-parent
 * and attachment-section-child interfaces, so it can stand wherever those types are expected. As a
 * section selector child itself, it can nest inside another section selector. The visitor hooks
 * dispatch section-specific start and end callbacks.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.AttachmentSectionChild;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * Part selector within a section
 */
public class SectionPartSelector extends PartSelector<SectionElement, SectionPartSelectorChild, SectionPartSelector>
    implements SectionElement<SectionElement, SectionPartSelectorChild>, SectionChild<SectionElement, SectionPartSelectorChild>,
    ContainerParent<SectionElement, SectionPartSelectorChild>,
    AttachmentSectionChild<SectionElement, SectionPartSelectorChild>,
    SectionPartSelectorChild<SectionElement, SectionPartSelectorChild>
{
    /**
     * Supports undoing a delete. The element and its parent at creation time go to the shared base
     * class, while its builder starts with no parent.
     */
    private static class UndeleteImpl extends PartSelectorUndeleteImpl
    {
        protected UndeleteImpl(SectionPartSelector element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            return builder(null);
        }
    }

    public static class Builder extends PartSelector.Builder<SectionPartSelector, Builder, SectionElement>
    {
        /**
         * Private, so section selectors come only from builder(). The parent is handed to the base
         * builder, which provides mParent to createInstance.
         */
        private Builder(SectionElement parent)
        {
            super(parent);
        }

        @Override
        protected SectionPartSelector createInstance()
        {
            return new SectionPartSelector(mParent);
        }
    }

    protected SectionPartSelector(SectionElement parent)
    {
        super(parent);
    }

    public static Builder builder(SectionElement parent)
    {
        return new Builder(parent);
    }

    @Override
    public Undelete<SectionPartSelector> createUndelete()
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
        // Each selected part below this selector becomes a section part instance.
        // isValidInstanceType checks for exactly that type, so the two methods must stay in step.
        return SectionPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance)
    {
        return instance instanceof SectionPartInstance;
    }

    @Override
    public boolean canAcceptChild(Element child)
    {
        // Only section selector children are accepted, and this class is one of them, so section
        // selectors can be nested.
        if (child instanceof SectionPartSelectorChild)
            return true;
        return false;
    }

    //
    // SectionPartSelectorChild implementation
    //
    @Override
    public Builder getBuilder(SectionElement parent)
    {
        return builder(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        // Dispatches to the section-specific visitor callback rather than a generic selector hook.
        return visitor.visitSectionPartSelectorStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return visitor.visitSectionPartSelectorEnd(this, currentResult);
    }

    @Override
    protected Builder createCopyBuilder(SectionElement parent)
    {
        // The copy is attached to the given parent, not to the parent of the original.
        return builder(parent);
    }
}
