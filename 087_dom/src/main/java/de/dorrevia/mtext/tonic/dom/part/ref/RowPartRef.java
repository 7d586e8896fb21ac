/*
 * Links a row-level element to a row part. Besides extending PartRef, the class implements
 * RowChild, RowElement and RowPartSelectorChild, so the reference can be used wherever those row
 * types are expected. It fixes the representation key to RowPart.ROW_PART, sends visitor callbacks
 * to the row-specific start and end hooks, and chooses builders for creating, copying, restoring
 * and instantiating the ref. From outside the class, new refs come from the static builder, whose
 * createInstance calls the protected constructor with the builder's parent.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

/**
 * Reference to a row Tonic part.
 */
public class RowPartRef extends PartRef<RowElement, RowPart, RowPartRef>
    implements RowChild<RowElement, RowPart>, RowElement<RowElement, RowPart>,
               RowPartSelectorChild<RowElement, RowPart>
{
    /**
     * Creates instance.
     * @param aParent The parent of the <code>PartRef</code>.
     */
    protected RowPartRef(final RowElement aParent)
    {
        super(aParent);
    }

    /**
     * Passes this ref and its parent to the undelete object. The parent is taken when this method
     * is called, not when the undelete runs.
     */
    @Override
    public Undelete createUndelete()
    {
        return new RowPartRef.UndeleteImpl(this, getParent());
    }

    /**
     * Double dispatch to the visitor's row part ref start hook with the caller's user-data map;
     * the visitor's result is returned as is.
     */
    @Override
    public DOMVisitorResult startVisit(final DOMVisitor aVisitor, final Map aUserData)
        throws DOMVisitorException
    {
        return aVisitor.visitRowPartRefStart(this, aUserData);
    }

    /**
     * The end hook receives the result produced so far, and its answer becomes the result of this
     * visit.
     */
    @Override
    public DOMVisitorResult endVisit(final DOMVisitor aVisitor, final DOMVisitorResult aCurrentResult)
        throws DOMVisitorException
    {
        return aVisitor.visitRowPartRefEnd(this, aCurrentResult);
    }

    @Override
    public Resource.RepresentationKey<RowPart> getRepresentationKey()
    {
        return RowPart.ROW_PART;
    }

    /**
     * Hands this ref itself to the RowPart builder, unlike the root variant, which passes the
     * Root.
     */
    @Override
    public Part.Builder<?, ?, ?> getRepresentationBuilder()
    {
        return RowPart.builder(this);
    }

    // --- BUILDING RELATED STUFF STARTS HERE ---

    @Override
    public RowPartRef.Builder getBuilder(final RowElement aParent)
    {
        return RowPartRef.builder(aParent);
    }

    /**
     * The Builder constructor is private, so code outside this class obtains builders only through
     * this factory.
     */
    public static RowPartRef.Builder builder(final RowElement aParent)
    {
        return new RowPartRef.Builder(aParent);
    }

    /**
     * Builder for part ref.
     */
    public static class Builder extends PartRef.Builder<RowPartRef, RowPartRef.Builder, RowElement>
    {
        /**
         * Creates instance.
         * @param aParent The parent.
         */
        private Builder(final RowElement aParent)
        {
            super(aParent);
        }

        /**
         * Creates the ref under the builder's mParent field.
         */
        @Override
        protected RowPartRef createInstance()
        {
            return new RowPartRef(mParent);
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
        protected UndeleteImpl(final RowPartRef aElement,
                               final Element aParent)
        {
            super(aElement, aParent);
        }

        /**
         * Creates the rebuilding builder with a null parent. The parent for the restored element
         * is the one handed to the superclass in the constructor.
         */
        @Override
        protected RowPartRef.Builder createBuilder()
        {
            return RowPartRef.builder(null);
        }
    }

    // --- PART INSTANCE RELATED STUFF STARTS HERE ---

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(
                    final AbstractPartInstanceParent aParent)
    {
        return RowPartInstance.builder(aParent);
    }

    /**
     * Accepts only RowPartInstance objects; instanceof yields false for null and for instances of
     * other part kinds.
     */
    @Override
    public boolean isValidInstanceType(final AbstractPartInstance<?> aInstance)
    {
        return aInstance instanceof RowPartInstance;
    }

    /**
     * Builds copies the same way getBuilder does, under the given parent.
     */
    @Override
    protected RowPartRef.Builder createCopyBuilder(final RowElement aParent)
    {
        return RowPartRef.builder(aParent);
    }
}
