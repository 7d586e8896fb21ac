/*
 * Models a reference to a section part in the document tree, usable through the section child,
 * section element, attachment section child and section part selector child interfaces. Because
 * its builders take a SectionElement as parent, one section part reference can be the parent of
 * another. It names the SectionPart resource key, creates SectionPart builders from itself and
 * SectionPartInstance builders for a given parent, and forwards visitor calls to the
 * section-specific hooks. Construction, copying and undelete all go through the static builder. It
 * also acts as a delete operation factory and hands out the section-specific delete operation.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.dom.AttachmentSectionChild;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

/**
 * Reference to a section part.
 */
public class SectionPartRef
    extends PartRef<SectionElement,SectionPart, SectionPartRef>
    implements SectionChild<SectionElement, SectionPart>,
               SectionElement<SectionElement, SectionPart>,
               AttachmentSectionChild<SectionElement, SectionPart>,
               AbstractElement.DeleteOperationFactory,
               SectionPartSelectorChild<SectionElement, SectionPart>
{
    /**
     * Undelete record that keeps this reference and its parent from the moment createUndelete is
     * called.
     */
    private static class UndeleteImpl
            extends PartRef.PartRefUndeleteImpl
    {
        protected UndeleteImpl(final SectionPartRef element, final Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // Builder made with a null parent; the record keeps the parent separately through its
            // superclass.
            return SectionPartRef.builder(null);
        }
    }

    public static class Builder
            extends PartRef.Builder<SectionPartRef, Builder, SectionElement>
    {
        /**
         * Private, so outside this class construction goes through SectionPartRef.builder.
         */
        private Builder(final SectionElement parent)
        {
            super(parent);
        }

        @Override
        protected SectionPartRef createInstance()
        {
            // mParent is whatever SectionElement the builder received, null on the undelete path.
            return new SectionPartRef(mParent);
        }
    }

    //----------------------------------------------------------------------

    protected SectionPartRef(final SectionElement parent)
    {
        super(parent);
    }

    @Override
    public Undelete createUndelete()
    {
        // Raw Undelete type; getParent() is read now, so a later change of parent does not alter
        // the record.
        return new UndeleteImpl(this, getParent());
    }

    //----------------------------------------------------------------------
    // DOM visitor functions
    //----------------------------------------------------------------------

    @Override
    public DOMVisitorResult startVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException
    {
        // Double dispatch to the section-specific start hook, passing userData unchanged.
        return visitor.visitSectionPartRefStart(this, userData);
    }

    @Override
    public Resource.RepresentationKey<SectionPart> getRepresentationKey()
    {
        // Constant key shared by every section part reference.
        return SectionPart.SECTION_PART;
    }

    @Override
    public Part.Builder<?,?,?> getRepresentationBuilder()
    {
        // The SectionPart builder receives this reference itself rather than the Root.
        return SectionPart.builder(this);
    }

    @Override
    public DOMVisitorResult endVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException
    {
        // The end hook gets the result accumulated so far and returns the visitor's answer.
        return visitor.visitSectionPartRefEnd(this, currentResult);
    }

    @Override
    public Builder getBuilder(final SectionElement parent)
    {
        return builder(parent);
    }

    public static Builder builder(final SectionElement parent)
    {
        return new Builder(parent);
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance,? extends AbstractPartInstance.Builder>  getInstanceBuilder(final AbstractPartInstanceParent parent)
    {
        // The parent is passed through without a cast, unlike RootPartRef's Root cast.
        return SectionPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(final AbstractPartInstance<?> instance)
    {
        // True only for SectionPartInstance or subclasses; null yields false.
        return instance instanceof SectionPartInstance;
    }

    @Override
    protected Builder createCopyBuilder(final SectionElement parent)
    {
        // Copies start from a fresh builder on the target parent.
        return builder(parent);
    }

    //----------------------------------------------------------------------
    // AbstractElement.DeleteOperationFactory implementation
    //----------------------------------------------------------------------

    @Override
    public AbstractElement.DeleteOperation createDeleteOperation(final TreePosition position, final AbstractElement child)
    {
        // Creates a DeleteSectionPartRefOperation for the given position and child; among the part
        // references here, only this class implements AbstractElement.DeleteOperationFactory.
        return new AbstractElement.DeleteSectionPartRefOperation(position, child);
    }
}
