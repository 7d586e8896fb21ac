/*
 * Models a reference to a row part inside row-level content. It implements the row child, row
 * element and row part selector child interfaces, and its builders take a RowElement as parent, so
 * one row part reference can be the parent of another. The class names the RowPart resource key,
 * creates RowPart builders from itself and RowPartInstance builders for a given parent, and
 * forwards visitor calls to the row-specific hooks. Creation, copying and the undelete record all
 * go through the static builder and its private Builder.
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

public class RowPartRef
    extends PartRef<RowElement, RowPart, RowPartRef>
    implements RowChild<RowElement, RowPart>,
               RowElement<RowElement, RowPart>,
               RowPartSelectorChild<RowElement, RowPart>
{
    /**
     * Undelete record holding this reference and the parent it had when createUndelete ran.
     */
    private static class UndeleteImpl
            extends PartRef.PartRefUndeleteImpl
    {
        protected UndeleteImpl(final RowPartRef element, final Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // The record's builder starts with a null parent; the parent stays with the record
            // itself.
            return RowPartRef.builder(null);
        }
    }

    public static class Builder
            extends PartRef.Builder<RowPartRef, Builder, RowElement>
    {
        /**
         * Private; outside this class use RowPartRef.builder.
         */
        private Builder(final RowElement parent)
        {
            super(parent);
        }

        @Override
        protected RowPartRef createInstance()
        {
            // mParent is the RowElement passed to the builder, or null on the undelete path.
            return new RowPartRef(mParent);
        }
    }

    //----------------------------------------------------------------------

    protected RowPartRef(final RowElement parent)
    {
        super(parent);
    }

    @Override
    public Undelete createUndelete()
    {
        // Declared with the raw Undelete type, unlike RootPartRef's Undelete<RootPartRef>;
        // getParent() is read at the time of the call.
        return new UndeleteImpl(this, getParent());
    }

    //----------------------------------------------------------------------
    // visitor functions
    //----------------------------------------------------------------------

    @Override
    public DOMVisitorResult startVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException
    {
        // Routes to the visitor's row-specific start hook with the caller's userData.
        return visitor.visitRowPartRefStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException
    {
        // The end hook receives the result of the visit so far and returns whatever the visitor
        // produces.
        return visitor.visitRowPartRefEnd(this, currentResult);
    }

    @Override
    public Resource.RepresentationKey<RowPart> getRepresentationKey()
    {
        // Constant key shared by all row part references.
        return RowPart.ROW_PART;
    }

    @Override
    public Part.Builder<?,?,?> getRepresentationBuilder()
    {
        // The RowPart builder receives this reference itself, whereas RootPartRef passes the Root.
        return RowPart.builder(this);
    }

    @Override
    public Builder getBuilder(final RowElement parent)
    {
        return builder(parent);
    }

    public static Builder builder(final RowElement parent)
    {
        return new Builder(parent);
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance,? extends AbstractPartInstance.Builder>  getInstanceBuilder(final AbstractPartInstanceParent parent)
    {
        // No cast here: any AbstractPartInstanceParent goes straight to RowPartInstance.builder.
        return RowPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(final AbstractPartInstance<?> instance)
    {
        // Accepts RowPartInstance and its subclasses; null gives false.
        return instance instanceof RowPartInstance;
    }

    @Override
    protected Builder createCopyBuilder(final RowElement parent)
    {
        // The copy path shares the plain builder factory.
        return builder(parent);
    }

}
