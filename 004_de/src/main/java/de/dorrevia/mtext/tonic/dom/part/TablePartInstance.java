/*
 * TablePartInstance is the instance-side counterpart of TablePart, and
 * TablePart.getInstanceBuilder is how it is normally created. It routes visitors to the
 * table-part-instance callbacks. It supports undelete through a builder that starts without a
 * parent, while the former parent is handed to the undelete base class.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class TablePartInstance extends AbstractPartInstance<TablePartInstance>
{
    /**
     * The restore builder is created with a null parent. The element and its original parent
     * travel separately through the constructor into the base class.
     */
    public static final class UndeleteImpl extends AbstractPartInstanceUndeleteImpl<TablePartInstance, Builder>
    {
        protected UndeleteImpl(TablePartInstance element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            return TablePartInstance.builder(null);
        }
    }

    /**
     * The only way to construct instances from outside the class, since the constructor is
     * protected; createInstance binds the new instance to the parent given to builder(parent).
     */
    public static final class Builder extends AbstractPartInstance.Builder<TablePartInstance, Builder>
    {
        protected Builder(AbstractPartInstanceParent parent)
        {
            super(parent);
        }

        @Override
        protected TablePartInstance createInstance()
        {
            return new TablePartInstance(mParent);
        }
    }

    protected TablePartInstance(AbstractPartInstanceParent parent)
    {
        super(parent);
    }

    /**
     * Sends the visitor to the instance-specific start callback rather than the TablePart one, so
     * visitors can tell a part definition from its instance.
     */
    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return visitor.visitTablePartInstanceStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitTablePartInstanceEnd(this, currentResult);
    }

    public static TablePartInstance.Builder builder(AbstractPartInstanceParent parent)
    {
        return new TablePartInstance.Builder(parent);
    }

    @Override
    public Undelete<TablePartInstance> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }
}
