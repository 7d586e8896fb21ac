/*
 * Base visitor that, when part instances are not being visited, descends into a part only if at
 * least one of its instances is visible and skips its children otherwise; with instance visiting
 * on, it keeps the adapter's handling.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;

import java.util.List;
import java.util.Map;

public abstract class VisibleElementVisitor extends DOMVisitorAdapter
{
    protected VisibleElementVisitor(boolean visitPartInstances, 
            PartInstancePath currentInstancePath)
    {
        super(visitPartInstances, currentInstancePath);
    }
    
    @Override
    protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, 
            AbstractPart element, Map userData) 
    throws DOMVisitorException
    {
        if(isVisitPartInstances())
        {
            return super.abstractPartStart(visitor, element, userData);
        }
        else
        {
            if(hasVisibleInstance(element))
            {
                return DOMVisitorResult.CONTINUE;
            }
            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }
    
    /**
     * Returns false when the part has no instance index; otherwise returns true at the first
     * visible instance in the index's list for this part.
     */
    protected boolean hasVisibleInstance(AbstractPart element)
    {
        PartInstanceIndex index = element.getPartInstanceIndex();
        if(index == null)
        {
           return false; 
        }
        List<AbstractPartInstance> instances = index.getPartInstanceList(element);
        for (AbstractPartInstance instance : instances)
        {
            if (instance.isVisible())
                return true;
        }
        return false;
    }
}
