// written from its callers
package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.CopyCommand;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Copies the selected designer objects to the GEF clipboard.
 */
public class CopyAction extends SelectionAction
{
    public CopyAction(IWorkbenchPart part)
    {
        super(part);
        // Enablement is worked out when it is asked for rather than on each selection change, so
        // building a throwaway command per query stays cheap.
        setLazyEnablementCalculation(true);
        setId(ActionFactory.COPY.getId());
        // The label is taken from a Copy action created for the active window, so the text matches
        // the workbench's own Copy entry.
        setText(ActionFactory.COPY.create(PlatformUI.getWorkbench().getActiveWorkbenchWindow()).getText());
        setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
    }

    /**
     * Gives null for a null or empty selection and as soon as one selected object is not an edit
     * part whose model is an AbstractDesignerObject, so a single foreign item disables copying for
     * the whole selection; otherwise every model is added in selection order.
     */
    private Command createCopyCommand(List<?> selectedObjects)
    {
        if (selectedObjects == null || selectedObjects.isEmpty())
        {
            return null;
        }
        CopyCommand command = new CopyCommand();
        for (Object o : selectedObjects)
        {
            if (!(o instanceof EditPart) || !(((EditPart) o).getModel() instanceof AbstractDesignerObject))
            {
                return null;
            }
            command.addElement((AbstractDesignerObject) ((EditPart) o).getModel());
        }
        return command;
    }

    @Override
    protected boolean calculateEnabled()
    {
        // The command is built only to ask canExecute; it is never executed here.
        Command command = createCopyCommand(getSelectedObjects());
        return command != null && command.canExecute();
    }

    @Override
    public void run()
    {
        // Built again from the selection as it stands now rather than reusing the one from
        // calculateEnabled, which may be stale.
        Command command = createCopyCommand(getSelectedObjects());
        if (command != null && command.canExecute())
        {
            command.execute();
            // Paste works out its enablement from the clipboard, which no selection change announces.
            IAction paste = ((ActionRegistry) getWorkbenchPart().getAdapter(ActionRegistry.class)).getAction(ActionFactory.PASTE.getId());
            // The instanceof test leaves alone any other action registered under the paste id, and
            // a missing one (null) as well.
            if (paste instanceof PasteAction)
            {
                ((PasteAction) paste).update();
            }
        }
    }
}
