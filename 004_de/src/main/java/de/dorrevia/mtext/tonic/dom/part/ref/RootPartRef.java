/*
 * Models a reference from a Root to its root part within the document tree. It names the RootPart
 * resource key, creates RootPart and RootPartInstance builders, and forwards visitor calls to the
 * root-specific visitor hooks. New references come from the static builder, whose Builder calls
 * the protected constructor with the parent it was given; copying, getBuilder and the undelete
 * record reuse that same path. Unlike the row, section and table references, this class overrides
 * the visibility script and for-each accessors to return null.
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

public class RootPartRef
    extends PartRef<Root, RootPart, RootPartRef>
{
    /**
     * Undelete record for a root part reference; the parent goes to the superclass constructor,
     * while the builder below is made with a null parent.
     */
    private static class UndeleteImpl
            extends PartRef.PartRefUndeleteImpl
    {
        protected UndeleteImpl(final RootPartRef element, final Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            return RootPartRef.builder(null);
        }
    }

    public static class Builder
            extends PartRef.Builder<RootPartRef, Builder, Root>
    {
        /**
         * Private, so outside this class instances come only through RootPartRef.builder.
         */
        private Builder(final Root parent)
        {
            super(parent);
        }

        @Override
        protected RootPartRef createInstance()
        {
            // mParent is the Root handed to builder(...), which is null on the undelete path.
            return new RootPartRef(mParent);
        }
    }

    //----------------------------------------------------------------------

    protected RootPartRef(final Root parent)
    {
        super(parent);
    }

    @Override
    public Undelete<RootPartRef> createUndelete()
    {
        // Captures whatever parent is current when this is called and stores it in the record
        // together with this reference.
        return new UndeleteImpl(this, getParent());
    }

    //----------------------------------------------------------------------
    // visitor functions
    //----------------------------------------------------------------------

    @Override
    public DOMVisitorResult startVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException
    {
        // Double dispatch: the visitor's root-specific start hook receives this reference and the
        // caller's userData map as given.
        return visitor.visitRootPartRefStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitRootPartRefEnd(this, currentResult);
    }

    @Override
    public Resource.RepresentationKey<RootPart> getRepresentationKey()
    {
        // Shared constant, so every root part reference yields the same representation key.
        return RootPart.ROOT_PART;
    }

    @Override
    public Part.Builder<?,?,?> getRepresentationBuilder()
    {
        // The RootPart builder gets the tree's Root from getRoot(), whereas the row, section and
        // table references pass themselves.
        return RootPart.builder(getRoot());
    }

    @Override
    public Script getVisibleIfScript()
    {
        // Returns no script: a root part reference carries no visible-if condition of its own.
        return null;
    }

    @Override
    public ForEach getForEach()
    {
        // Likewise returns no for-each loop.
        return null;
    }

    @Override
    public Builder getBuilder(final Root parent)
    {
        return builder(parent);
    }

    public static Builder builder(final Root parent)
    {
        return new Builder(parent);
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance,? extends AbstractPartInstance.Builder>  getInstanceBuilder(final AbstractPartInstanceParent parent)
    {
        // The cast requires the parent to be a Root; any other AbstractPartInstanceParent throws
        // ClassCastException here.
        return RootPartInstance.builder((Root) parent);
    }

    @Override
    public boolean isValidInstanceType(final AbstractPartInstance<?> instance)
    {
        // False for null, since instanceof never matches null.
        return instance instanceof RootPartInstance;
    }

    @Override
    protected Builder createCopyBuilder(final Root parent)
    {
        // A copy gets a fresh builder on the target parent, exactly as builder(parent) does.
        return builder(parent);
    }

}
