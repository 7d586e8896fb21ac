/*
 * Provides the editor's delete action, using the workbench's standard delete command id, icons and
 * labels, and forwarding to the controller's delete when it runs.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchMessages;

public class EditorDeleteAction extends AbstractAction
{
    public EditorDeleteAction (Shell shell)
    {
        super (shell);
        // Ties the action to the standard delete command, so that command's key binding applies to
        // it.
        setActionDefinitionId (ActionFactory.DELETE.getCommandId ());
        ISharedImages sharedImages = Workbench.getInstance ().getSharedImages ();
        setImageDescriptor (sharedImages.getImageDescriptor (ISharedImages.IMG_TOOL_DELETE));
        setDisabledImageDescriptor (sharedImages.getImageDescriptor (ISharedImages.IMG_TOOL_DELETE_DISABLED));
        setToolTipText (WorkbenchMessages.Workbench_deleteToolTip);
        setText (WorkbenchMessages.Workbench_delete);
    }

    @Override
    public void run ()
    {
        getController ().delete ();
    }
}
