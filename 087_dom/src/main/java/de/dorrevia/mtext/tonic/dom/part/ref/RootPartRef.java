/*
 * Links a Root element to a root part. The class sets the representation key to RootPart.ROOT_PART
 * and sends visitor callbacks to the root-specific start and end hooks. It also chooses the
 * builders used to create, copy, restore and instantiate the reference. From outside the class,
 * creation goes through the static builder, whose createInstance calls the protected constructor
 * with the builder's parent. This root variant reports neither a visible-if script nor a for-each.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

/**
 * <code>PartRef</code> that can be used as content of a <code>Root</code> element.
 */
public class RootPartRef extends PartRef<Root, RootPart, RootPartRef>
{
    /**
     * Creates instance.
     * @param aParent The parent of the <code>PartRef</code>.
     */
    protected RootPartRef(final Root aParent)
    {
        super(aParent);
    }

    /**
     * Passes this ref and its parent to the undelete object. The parent is read when this method
     * is called, not later when the undelete runs.
     */
    @Override
    public Undelete<RootPartRef> createUndelete()
    {
        return new RootPartRef.UndeleteImpl(this, getParent());
    }

    /**
     * Double dispatch to the visitor's root part ref start hook, which receives the caller's
     * user-data map; the visitor's result is returned unchanged.
     */
    @Override
    public DOMVisitorResult startVisit(final DOMVisitor aVisitor, final Map aUserData) throws DOMVisitorException
    {
        return aVisitor.visitRootPartRefStart(this, aUserData);
    }

    /**
     * The matching end hook receives the result produced so far instead of the user data, and its
     * answer becomes the result of this visit.
     */
    @Override
    public DOMVisitorResult endVisit(final DOMVisitor aVisitor, final DOMVisitorResult aCurrentResult) throws DOMVisitorException
    {
        return aVisitor.visitRootPartRefEnd(this, aCurrentResult);
    }

    @Override
    public Resource.RepresentationKey<RootPart> getRepresentationKey()
    {
        return RootPart.ROOT_PART;
    }

    /**
     * Hands the owning Root from getRoot() to the RootPart builder, where the other part refs pass
     * the ref itself.
     */
    @Override
    public Part.Builder<?, ?, ?> getRepresentationBuilder()
    {
        return RootPart.builder(getRoot());
    }

    /**
     * Returns null, so a root part ref carries no visible-if condition.
     */
    @Override
    public Script getVisibleIfScript()
    {
        return null;
    }

    /**
     * Returns null, so no for-each iteration is attached to a root part ref.
     */
    @Override
    public ForEach getForEach()
    {
        return null;
    }

    // --- BUILDING RELATED STUFF STARTS HERE ---

    @Override
    public RootPartRef.Builder getBuilder(final Root aParent)
    {
        return RootPartRef.builder(aParent);
    }

    /**
     * The Builder constructor is private, so code outside this class obtains a builder only
     * through this factory.
     */
    public static RootPartRef.Builder builder(final Root aParent)
    {
        return new RootPartRef.Builder(aParent);
    }

    /**
     * Builder for part ref.
     */
    public static class Builder extends PartRef.Builder<RootPartRef, RootPartRef.Builder, Root>
    {
        /**
         * Creates instance.
         * @param aParent The parent.
         */
        private Builder(final Root aParent)
        {
            super(aParent);
        }

        /**
         * Builds the ref under the builder's mParent field.
         */
        @Override
        protected RootPartRef createInstance()
        {
            return new RootPartRef(mParent);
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
        protected UndeleteImpl(final RootPartRef aElement,
                               final Element aParent)
        {
            super(aElement, aParent);
        }

        /**
         * Creates the rebuilding builder with a null parent. The parent for the restored ref is
         * the one this undelete object received at construction and passed to the superclass.
         */
        @Override
        protected RootPartRef.Builder createBuilder()
        {
            return RootPartRef.builder(null);
        }
    }

    // --- PART INSTANCE RELATED STUFF STARTS HERE ---

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(
                    final AbstractPartInstanceParent aParent)
    {
        // Casts the generic instance parent to Root, so a parent of any other type fails here with
        // a ClassCastException.
        return RootPartInstance.builder((Root)aParent);
    }

    /**
     * Accepts only RootPartInstance objects; instanceof yields false for null and for instances of
     * other part kinds.
     */
    @Override
    public boolean isValidInstanceType(final AbstractPartInstance<?> aInstance)
    {
        return aInstance instanceof RootPartInstance;
    }

    /**
     * Copies use the same builder as getBuilder, so a copy is created under the parent given here.
     */
    @Override
    protected RootPartRef.Builder createCopyBuilder(final Root aParent)
    {
        return RootPartRef.builder(aParent);
    }
}
