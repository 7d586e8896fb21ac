/*
 * Links a section-level element to a section part. The class implements SectionChild,
 * SectionElement, AttachmentSectionChild and SectionPartSelectorChild, so the reference fits both
 * ordinary and attachment section content. It fixes the representation key to
 * SectionPart.SECTION_PART and sends visitor callbacks to the section-specific hooks. It chooses
 * builders for creating, copying, restoring and instantiating the ref. As an
 * AbstractElement.DeleteOperationFactory, it also supplies the delete operation used when one of
 * its children is removed. Outside code creates new refs through the static builder, whose
 * createInstance calls the protected constructor.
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
 * <code>PartRef</code> that can be used as content of a <code>SectionElement</code>.
 */
public class SectionPartRef extends PartRef<SectionElement, SectionPart, SectionPartRef>
                            implements SectionChild<SectionElement, SectionPart>,
                                       SectionElement<SectionElement, SectionPart>,
                                       AttachmentSectionChild<SectionElement, SectionPart>,
                                       AbstractElement.DeleteOperationFactory,
                                       SectionPartSelectorChild<SectionElement, SectionPart>
{
    /**
     * Creates instance.
     * @param aParent The parent of the <code>PartRef</code>.
     */
    protected SectionPartRef(final SectionElement aParent)
    {
        super(aParent);
    }

    /**
     * Passes this ref and its parent to the undelete object. The parent is read when this method
     * is called, not when the undelete later runs.
     */
    @Override
    public Undelete createUndelete()
    {
        return new SectionPartRef.UndeleteImpl(this, getParent());
    }

    /**
     * Double dispatch to the visitor's section part ref start hook with the caller's user-data
     * map; the visitor's result is returned unchanged.
     */
    @Override
    public DOMVisitorResult startVisit(final DOMVisitor aVisitor, final Map aUserData)
        throws DOMVisitorException
    {
        return aVisitor.visitSectionPartRefStart(this, aUserData);
    }

    @Override
    public Resource.RepresentationKey<SectionPart> getRepresentationKey()
    {
        return SectionPart.SECTION_PART;
    }

    /**
     * Passes this ref itself to the SectionPart builder.
     */
    @Override
    public Part.Builder<?, ?, ?> getRepresentationBuilder()
    {
        return SectionPart.builder(this);
    }

    /**
     * The end hook receives the result of the visit so far rather than the user data, and its
     * answer is returned.
     */
    @Override
    public DOMVisitorResult endVisit(final DOMVisitor aVisitor, final DOMVisitorResult aCurrentResult)
        throws DOMVisitorException
    {
        return aVisitor.visitSectionPartRefEnd(this, aCurrentResult);
    }

    // --- BUILDING RELATED STUFF STARTS HERE ---

    @Override
    public SectionPartRef.Builder getBuilder(final SectionElement aParent)
    {
        return SectionPartRef.builder(aParent);
    }

    /**
     * The Builder constructor is private, so code outside this class obtains builders only through
     * this factory.
     */
    public static SectionPartRef.Builder builder(final SectionElement aParent)
    {
        return new SectionPartRef.Builder(aParent);
    }

    /**
     * Builder for part ref.
     */
    public static class Builder extends PartRef.Builder<SectionPartRef, SectionPartRef.Builder, SectionElement>
    {
        /**
         * Creates instance.
         * @param aParent The parent.
         */
        private Builder(final SectionElement aParent)
        {
            super(aParent);
        }

        /**
         * Creates the ref under the builder's mParent field.
         */
        @Override
        protected SectionPartRef createInstance()
        {
            return new SectionPartRef(mParent);
        }
    }

    // --- UNDELETE RELATED STUFF STARTS HERE ---

    /**
     * Internal class for undelete operation.
     */
    private static class UndeleteImpl extends PartRef.PartRefUndeleteImpl
    {
        /**
         * Creates instance.
         * @param aElement The element that can be undeleted.
         * @param aParent The parent of the element.
         */
        protected UndeleteImpl(final SectionPartRef aElement,
                               final Element aParent)
        {
            super(aElement, aParent);
        }

        /**
         * Creates the rebuilding builder with a null parent. The parent for the restored element
         * is the one this undelete object received and handed to the superclass.
         */
        @Override
        protected SectionPartRef.Builder createBuilder()
        {
            return SectionPartRef.builder(null);
        }
    }

    // --- PART INSTANCE RELATED STUFF STARTS HERE ---

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(
                    final AbstractPartInstanceParent aParent)
    {
        return SectionPartInstance.builder(aParent);
    }

    /**
     * Accepts only SectionPartInstance objects; instanceof yields false for null and for instances
     * of other part kinds.
     */
    @Override
    public boolean isValidInstanceType(final AbstractPartInstance<?> aInstance)
    {
        return aInstance instanceof SectionPartInstance;
    }

    /**
     * Copies use the same builder as getBuilder, so a copy is created under the parent given here.
     */
    @Override
    protected SectionPartRef.Builder createCopyBuilder(final SectionElement aParent)
    {
        return SectionPartRef.builder(aParent);
    }

    // --- DELETE RELATED STUFF STARTS HERE ---

    @Override
    public AbstractElement.DeleteOperation createDeleteOperation(final TreePosition aChildPosition,
                                                                 final AbstractElement aChild)
    {
        return new AbstractElement.DeleteSectionPartRefOperation(aChildPosition, aChild);
    }
}
