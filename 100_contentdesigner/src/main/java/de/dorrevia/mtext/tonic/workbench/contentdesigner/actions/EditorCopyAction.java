/*
 * Provides one editor action that performs either cut or copy, fixed by a constructor flag. The
 * constructor takes the matching workbench shared icons, command id, tooltip and label. Running it
 * forwards to the controller's cut or copy. It reports itself as a content modification only in
 * cut mode.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchMessages;

public class EditorCopyAction extends AbstractAction
{
    /**
     * Set once in the constructor; it selects both the appearance and the controller call.
     */
    private boolean mCut;

    public EditorCopyAction (Shell shell, boolean cut)
    {
        super (shell);
        this.mCut = cut;
        ISharedImages sharedImages = Workbench.getInstance ().getSharedImages ();
        if (cut)
        {
            setImageDescriptor (sharedImages.getImageDescriptor (ISharedImages.IMG_TOOL_CUT));
            setDisabledImageDescriptor (sharedImages.getImageDescriptor (ISharedImages.IMG_TOOL_CUT_DISABLED));
            // The standard workbench command id lets the action pick up that command's key
            // binding.
            setActionDefinitionId (ActionFactory.CUT.getCommandId ());
            setToolTipText (WorkbenchMessages.Workbench_cutToolTip);
            setText (WorkbenchMessages.Workbench_cut);
        }
        else
        {
            setImageDescriptor (sharedImages.getImageDescriptor (ISharedImages.IMG_TOOL_COPY));
            setDisabledImageDescriptor (sharedImages.getImageDescriptor (ISharedImages.IMG_TOOL_COPY_DISABLED));
            setActionDefinitionId (ActionFactory.COPY.getCommandId ());
            setToolTipText (WorkbenchMessages.Workbench_copyToolTip);
            setText (WorkbenchMessages.Workbench_copy);
        }
    }

    @Override
    public void run ()
    {
        if (mCut)
            getController ().cut ();
        else
            getController ().copy ();
    }

    /**
     * Copy leaves the content unchanged, so only cut counts as modifying it.
     */
    @Override
    protected boolean isContentModification ()
    {
        return mCut;
    }
}
