/*
 * Models a reference to a table part inside table-level content. It implements the table child,
 * table element and table part selector child interfaces, and its builders take a TableElement as
 * parent, so one table part reference can be the parent of another. It names the TablePart
 * resource key, creates TablePart builders from itself and TablePartInstance builders for a given
 * parent, and forwards visitor calls to the table-specific hooks. Creation, copying and the
 * undelete record all go through the static builder and its private Builder.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

public class TablePartRef
    extends PartRef<TableElement, TablePart, TablePartRef>
    implements TableChild<TableElement,TablePart>,
               TableElement<TableElement, TablePart>,
               TablePartSelectorChild<TableElement, TablePart>
{
    /**
     * Undelete record holding this reference and the parent current when createUndelete ran.
     */
    private static class UndeleteImpl
            extends PartRef.PartRefUndeleteImpl
    {
        protected UndeleteImpl(final TablePartRef element, final Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // Builder starts with a null parent; the parent is kept by the record's superclass
            // instead.
            return TablePartRef.builder(null);
        }
    }

    public static class Builder
            extends PartRef.Builder<TablePartRef, Builder, TableElement>
    {
        /**
         * Private; outside this class, instances come from TablePartRef.builder.
         */
        private Builder(final TableElement parent)
        {
            super(parent);
        }

        @Override
        protected TablePartRef createInstance()
        {
            // mParent is the TableElement given to the builder, or null on the undelete path.
            return new TablePartRef(mParent);
        }
    }

    //----------------------------------------------------------------------

    protected TablePartRef(final TableElement parent)
    {
        super(parent);
    }

    @Override
    public Undelete createUndelete()
    {
        // Raw Undelete type; the parent is read at call time and stored in the record.
        return new UndeleteImpl(this, getParent());
    }

    //----------------------------------------------------------------------
    // visitor functions
    //----------------------------------------------------------------------

    @Override
    public DOMVisitorResult startVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException
    {
        // Double dispatch to the table-specific start hook with the caller's userData.
        return visitor.visitTablePartRefStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException
    {
        // The end hook receives the result gathered so far and returns the visitor's result.
        return visitor.visitTablePartRefEnd(this, currentResult);
    }

    @Override
    public Resource.RepresentationKey<TablePart> getRepresentationKey()
    {
        // Constant key shared by every table part reference.
        return TablePart.TABLE_PART;
    }

    @Override
    public Part.Builder<?,?,?> getRepresentationBuilder()
    {
        // The TablePart builder receives this reference itself, not the Root as in RootPartRef.
        return TablePart.builder(this);
    }

    @Override
    public Builder getBuilder(final TableElement parent)
    {
        return builder(parent);
    }

    public static Builder builder(final TableElement parent)
    {
        return new Builder(parent);
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance,? extends AbstractPartInstance.Builder>  getInstanceBuilder(final AbstractPartInstanceParent parent)
    {
        // Any AbstractPartInstanceParent is accepted here with no cast or type check.
        return TablePartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(final AbstractPartInstance<?> instance)
    {
        // Matches TablePartInstance and its subclasses; null gives false.
        return instance instanceof TablePartInstance;
    }

    @Override
    protected Builder createCopyBuilder(final TableElement parent)
    {
        // Copying uses the same factory as builder(parent).
        return builder(parent);
    }
}
