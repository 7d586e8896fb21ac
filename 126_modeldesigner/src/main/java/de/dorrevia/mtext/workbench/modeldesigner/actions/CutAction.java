/*
 * Cut action for the model designer that builds one compound command, which copies the selected
 * elements and removes each from its parent container. The command is rebuilt from the current
 * selection both to compute enablement and to run. It is executed through the inherited execute,
 * so the whole cut is undone as one step carrying the cut caption as its label.
 */
package de.dorrevia.mtext.workbench.modeldesigner.actions;

import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.AbstractMultiSelectionCommand;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.CopyCommand;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.DeleteCommand;
import de.dorrevia.mtext.workbench.modeldesigner.parts.AbstractModelObjectEditPart;
import de.dorrevia.mtext.workbench.modeldesigner.parts.RootModelContainerEditPart;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class CutAction extends SelectionAction
{
    public CutAction(IWorkbenchPart part)
    {
        super(part);
        setLazyEnablementCalculation(true);
    }

    public CutAction(IWorkbenchPart part, int style)
    {
        super(part, style);
        setLazyEnablementCalculation(true);
    }

    /**
     * The id is the workbench's standard cut id, so the action can serve as the global Cut
     * handler; it starts disabled until enablement is computed.
     */
    protected void init()
    {
        super.init();

        ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();

        setText(Messages.getString("CutAction.CAPTION"));
        setId(ActionFactory.CUT.getId());
        setHoverImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
        setEnabled(false);
    }

    private Command createCommand(List<Object> selectedObjects)
    {
        if (selectedObjects == null || selectedObjects.isEmpty())
        {
            return null;
        }

        // The anonymous subclass only overrides the label reported for the compound.
        CompoundCommand cmd = new CompoundCommand()
        {
            public String getLabel()
            {
                return Messages.getString("CutAction.CAPTION");
            }
        };

        AbstractMultiSelectionCommand copy = null;
        for (Iterator<Object> it = selectedObjects.iterator(); it.hasNext();)
        {
            Object ep = it.next();

            if (ep instanceof AbstractModelObjectEditPart && !(ep instanceof RootModelContainerEditPart))
            {
                AbstractModelObjectEditPart part = (AbstractModelObjectEditPart)ep;
                AbstractModelObject child = (AbstractModelObject)part.getModel();

                // The copy is created on the first qualifying element and added before any delete,
                // so on execution it runs ahead of the deletions; later elements are added to that
                // same copy.
                if (copy == null)
                {
                    copy = new CopyCommand(true);
                    cmd.add(copy);
                }

                Object parent = part.getParent().getModel();
                // Elements whose parent model is not a dialog container are still copied but not
                // deleted.
                if (parent instanceof ModelDialogContainerObject)
                    cmd.add(new DeleteCommand((ModelDialogContainerObject) parent, child));

                copy.addElement(child);
            }
        }

        // With no qualifying part the compound is empty, and an empty GEF CompoundCommand reports
        // that it cannot execute, which keeps the action disabled.
        return cmd;
    }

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
        execute(createCommand(getSelectedObjects()));
    }
}
