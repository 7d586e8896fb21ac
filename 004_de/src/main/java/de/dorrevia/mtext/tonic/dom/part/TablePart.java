/*
 * TablePart is a Part node in a table-shaped DOM that can serve as a table element, as a table
 * child and as a selector child. A static block registers its representation key when the class is
 * initialized. Visitor calls go to table-part-specific callbacks. The class supplies builders for
 * fresh nodes, copies and undelete, and pairs itself with TablePartInstance, which it both creates
 * and accepts as its instance type.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

public class TablePart extends Part<TableElement, TableChild, TablePart> implements TableElement<TableElement,TableChild>, TableChild<TableElement,TableChild>, TablePartSelectorChild<TableElement,TableChild>
{
    /**
     * Hands the deleted element and its former parent to the base class, but the builder it
     * creates starts with a null parent, so restoring does not rely on the builder's parent.
     */
    private static class UndeleteImpl extends PartUndeleteImpl<TablePart, Builder>
    {
        protected UndeleteImpl(TablePart element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            return TablePart.builder(null);
        }
    }

    public static class Builder extends Part.Builder<TablePart, Builder, TableElement>
    {
        private Builder(TableElement parent)
        {
            super(parent);
        }

        @Override
        protected TablePart createInstance()
        {
            // mParent is the parent given to the Builder constructor, so the new node gets the
            // parent passed to builder(parent).
            return new TablePart(mParent);
        }
    }

    /**
     * Key under which TablePart representations are registered and looked up; UnknownPart maps
     * TablePart.class back to this same key.
     */
    public static final Resource.RepresentationKey<TablePart> TABLE_PART = new Resource.RepresentationKey<>("table_part");

    /**
     * Runs once, when TablePart is first initialized. Reading TABLE_PART from another class, as
     * UnknownPart's static map does, is enough to trigger it, because the key is an object rather
     * than a compile-time constant.
     */
    static
    {
        registerRepresentationFactory(TablePart.class, TABLE_PART);
    }

    protected TablePart(TableElement parent)
    {
        super(parent);
    }

    /**
     * Double dispatch: the generic visit entry point ends up in the visitor's table-part start
     * callback, and endVisit closes it with the matching end callback.
     */
    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return visitor.visitTablePartStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitTablePartEnd(this, currentResult);
    }

    public static TablePart.Builder builder(TableElement parent)
    {
        return new TablePart.Builder(parent);
    }

    @Override
    public Undelete<TablePart> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * Table parts always produce TablePartInstance builders, which keeps this method consistent
     * with isValidInstanceType below.
     */
    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent)
    {
        return TablePartInstance.builder(parent);
    }

    @Override
    public Builder getBuilder(TableElement parent)
    {
        return builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance)
    {
        return instance instanceof TablePartInstance;
    }

    /**
     * A copy is built exactly like a new node under the given parent, with no table-part-specific
     * state added here.
     */
    @Override
    protected Builder createCopyBuilder(TableElement parent)
    {
        return builder(parent);
    }

    /**
     * TablePart itself implements TableChild, so this accepts nested TableParts. Children that are
     * not TableChild fall back to the general Part rule.
     */
    @Override
    public boolean canAcceptChild(Element child)
    {
        if (child instanceof TableChild)
        {
            return true;
        }
        return super.canAcceptChild(child);
    }
}
