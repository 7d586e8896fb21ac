/*
 * Links a table-level element to a table part. The class implements TableChild, TableElement and
 * TablePartSelectorChild, so the reference can be used wherever those table types are expected. It
 * fixes the representation key to TablePart.TABLE_PART and sends visitor callbacks to the
 * table-specific start and end hooks. It chooses builders for creating, copying, restoring and
 * instantiating the ref. Outside code gets new refs from the static builder, whose createInstance
 * calls the protected constructor with the builder's parent.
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

/**
 * <code>PartRef</code> that can be used as content of a <code>TableElement</code>.
 */
public class TablePartRef extends PartRef<TableElement, TablePart, TablePartRef>
                          implements TableChild<TableElement, TablePart>,
                                     TableElement<TableElement, TablePart>,
                                     TablePartSelectorChild<TableElement, TablePart>
{
    /**
     * Creates instance.
     * @param aParent The parent of the <code>PartRef</code>.
     */
    protected TablePartRef(final TableElement aParent)
    {
        super(aParent);
    }

    /**
     * Passes this ref and its parent to the undelete object. The parent is taken when this method
     * is called, not when the undelete is applied.
     */
    @Override
    public Undelete createUndelete()
    {
        return new TablePartRef.UndeleteImpl(this, getParent());
    }

    /**
     * Double dispatch to the visitor's table part ref start hook with the caller's user-data map;
     * the visitor's result is returned as is.
     */
    @Override
    public DOMVisitorResult startVisit(final DOMVisitor aVisitor, final Map aUserData)
        throws DOMVisitorException
    {
        return aVisitor.visitTablePartRefStart(this, aUserData);
    }

    /**
     * The end hook receives the result produced so far, and its answer becomes the result of this
     * visit.
     */
    @Override
    public DOMVisitorResult endVisit(final DOMVisitor aVisitor, final DOMVisitorResult aCurrentResult)
        throws DOMVisitorException
    {
        return aVisitor.visitTablePartRefEnd(this, aCurrentResult);
    }

    @Override
    public Resource.RepresentationKey<TablePart> getRepresentationKey()
    {
        return TablePart.TABLE_PART;
    }

    /**
     * Hands this ref itself to the TablePart builder, whereas the root variant passes the Root.
     */
    @Override
    public Part.Builder<?, ?, ?> getRepresentationBuilder()
    {
        return TablePart.builder(this);
    }

    // --- BUILDING RELATED STUFF STARTS HERE ---

    @Override
    public TablePartRef.Builder getBuilder(final TableElement aParent)
    {
        return TablePartRef.builder(aParent);
    }

    /**
     * The Builder constructor is private, so code outside this class obtains builders only through
     * this factory.
     */
    public static TablePartRef.Builder builder(final TableElement aParent)
    {
        return new TablePartRef.Builder(aParent);
    }

    /**
     * Builder for part ref.
     */
    public static class Builder extends PartRef.Builder<TablePartRef, TablePartRef.Builder, TableElement>
    {
        /**
         * Creates instance.
         * @param aParent The parent.
         */
        private Builder(final TableElement aParent)
        {
            super(aParent);
        }

        /**
         * Creates the ref under the builder's mParent field.
         */
        @Override
        protected TablePartRef createInstance()
        {
            return new TablePartRef(mParent);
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
        protected UndeleteImpl(final TablePartRef aElement,
                               final Element aParent)
        {
            super(aElement, aParent);
        }

        /**
         * Creates the rebuilding builder with a null parent. The parent for the restored element
         * is the one passed to this undelete object's constructor and on to the superclass.
         */
        @Override
        protected TablePartRef.Builder createBuilder()
        {
            return TablePartRef.builder(null);
        }
    }

    // --- PART INSTANCE RELATED STUFF STARTS HERE ---

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(
                    final AbstractPartInstanceParent aParent)
    {
        return TablePartInstance.builder(aParent);
    }

    /**
     * Accepts only TablePartInstance objects; instanceof yields false for null and for instances
     * of other part kinds.
     */
    @Override
    public boolean isValidInstanceType(final AbstractPartInstance<?> aInstance)
    {
        return aInstance instanceof TablePartInstance;
    }

    /**
     * Builds copies the same way getBuilder does, under the parent given here.
     */
    @Override
    protected TablePartRef.Builder createCopyBuilder(final TableElement aParent)
    {
        return TablePartRef.builder(aParent);
    }
}
