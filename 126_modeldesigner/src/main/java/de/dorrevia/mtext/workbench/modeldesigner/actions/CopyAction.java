package de.dorrevia.mtext.workbench.modeldesigner.actions;

import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.AbstractMultiSelectionCommand;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.CopyCommand;

import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Puts the selected dialog items on the clipboard. The copy changes no model, so it is run
 * directly and not put on the command stack.
 */
public class CopyAction extends AbstractMultiSelectionAction
{
    public CopyAction(IWorkbenchPart part)
    {
        super(part);
    }

    protected void init()
    {
        super.init();

        ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();

        setText(Messages.getString("CopyAction.CAPTION"));
        // The workbench's standard copy id, so this action can serve as the handler for the global
        // copy entry.
        setId(ActionFactory.COPY.getId());
        setHoverImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
        setEnabled(false);
    }

    protected AbstractMultiSelectionCommand createCommandInstance()
    {
        return new CopyCommand();
    }
}
