/*
 * Represents one placed occurrence of a table part, built under an instance parent; TablePart
 * accepts only this type as its instance type. Visitors reach it through the table-part-instance
 * start and end callbacks. Undeleting it goes through a helper that receives the instance and its
 * parent, while its builder is created with a null parent.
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

    protected TablePartInstance(final AbstractPartInstanceParent parent)
    {
        super(parent);
    }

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


    public static Builder builder(final AbstractPartInstanceParent parent)
    {
        return new Builder(parent);
    }

    public static final class Builder extends AbstractPartInstance.Builder<TablePartInstance, Builder>
    {
        protected Builder(final AbstractPartInstanceParent parent)
        {
            super(parent);
        }

        @Override
        protected TablePartInstance createInstance()
        {
            // mParent is the parent handed to the builder constructor; it is null when the builder
            // comes from the undelete helper below.
            return new TablePartInstance(mParent);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Undelete<TablePartInstance> createUndelete()
    {
        // Passes this instance and its current parent to the undelete helper.
        return new TablePartInstance.UndeleteImpl(this, this.getParent());
    }

    public static final class UndeleteImpl extends AbstractPartInstance.AbstractPartInstanceUndeleteImpl<TablePartInstance, Builder>
    {
        protected UndeleteImpl(final TablePartInstance element, final Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // The parent travels through the superclass constructor, so the builder itself starts
            // without one.
            return TablePartInstance.builder(null);
        }
    }
}
