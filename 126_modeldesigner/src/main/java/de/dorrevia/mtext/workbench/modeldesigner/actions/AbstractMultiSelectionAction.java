/*
 * Base for editor actions that apply one command to every selected model element. The selection is
 * walked, non-model parts and the root container part are skipped, and each remaining part's model
 * is fed into a single command that the subclass supplies through createCommandInstance.
 * Enablement and run both rebuild that command from the current selection, so the action is
 * enabled only when at least one element qualified and the command can execute.
 */
package de.dorrevia.mtext.workbench.modeldesigner.actions;

import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.AbstractMultiSelectionCommand;
import de.dorrevia.mtext.workbench.modeldesigner.parts.AbstractModelObjectEditPart;
import de.dorrevia.mtext.workbench.modeldesigner.parts.RootModelContainerEditPart;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractMultiSelectionAction extends SelectionAction
{
    public AbstractMultiSelectionAction(IWorkbenchPart part)
    {
        super(part);

        // Determine the state of the action only when necessary.

        setLazyEnablementCalculation(true);
    }

    /**
     * Returns null for a null or empty selection and also when no part qualifies, because the
     * command is only created on the first qualifying element; a selection holding just the root
     * container yields null.
     */
    private AbstractMultiSelectionCommand createCommand(List<Object> selectedObjects)
    {
        if (selectedObjects == null || selectedObjects.isEmpty())
        {
            return null;
        }

        AbstractMultiSelectionCommand cmd = null;
        for (Iterator<Object> it = selectedObjects.iterator(); it.hasNext();)
        {
            Object ep = it.next();

            if (ep instanceof AbstractModelObjectEditPart && !(ep instanceof RootModelContainerEditPart))
            {
                AbstractModelObject node;

                AbstractModelObjectEditPart part = (AbstractModelObjectEditPart)ep;
                node = (AbstractModelObject)part.getModel();

                if (cmd == null)
                {
                    cmd = createCommandInstance();
                }

                cmd.addElement(node);
            }
        }

        return cmd;
    }

    protected abstract AbstractMultiSelectionCommand createCommandInstance();

    protected boolean calculateEnabled()
    {
        Command cmd = createCommand(getSelectedObjects());

        if (cmd == null)
        {
            return false;
        }

        return cmd.canExecute();
    }

    public void run()
    {
        AbstractMultiSelectionCommand cmd = createCommand(getSelectedObjects());

        // Undoable commands go through the inherited execute, which puts them on the editor's
        // command stack; others run directly and leave no undo entry.
        if (cmd.isUndoable())
        {
            execute(cmd);
        }
        else
        {
            cmd.execute();
        }
    }
}
