/*
 * Collects a de-duplicated list of model objects. The GEF command may run only when that list is
 * non-empty and every element passes the subclass's canProcess check. Callers fill the list
 * through addElement before execution, and subclasses walk it through elements(). isUndoable
 * reports true unless a subclass overrides it.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.command;

import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.gef.commands.Command;

public abstract class AbstractMultiSelectionCommand extends Command
{
    private ArrayList<AbstractModelObject> mElements = new ArrayList<AbstractModelObject>();

    public AbstractMultiSelectionCommand()
    {
        super();
    }

    public AbstractMultiSelectionCommand(String label)
    {
        super(label);
    }

    /**
     * Returns false and leaves the list unchanged when an equal element is already present, so
     * each object appears once and is processed once.
     */
    public boolean addElement(AbstractModelObject model)
    {
        if (!mElements.contains(model))
        {
            return mElements.add(model);
        }
        return false;
    }

    @Override
    public boolean canExecute()
    {
        if (mElements == null || mElements.isEmpty())
        {
            return false;
        }

        Iterator<AbstractModelObject> it = elements();
        while (it.hasNext())
        {
            AbstractModelObject obj = it.next();
            if (!canProcess(obj))
            {
                return false;
            }
        }
        return true;
    }

    protected Iterator<AbstractModelObject> elements()
    {
        return mElements.iterator();
    }

    protected abstract boolean canProcess(AbstractModelObject model);

    public boolean isUndoable()
    {
        return true;
    }
}
