/*
 * Lets the user pick a single marking from the configuration tree in the inherited
 * marking-configuration dialog, using a marking filter. OK is enabled only when exactly one
 * MarkingWrapper is selected, and double-clicking one confirms the dialog. The add and rename
 * callbacks do nothing, and the delete callback returns false.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractMomsConfigurationObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SelectMarkingDialog extends MarkingConfigurationDialog
{
    /**
     * Create a new dialog with the given parent.
     *
     * @param parent the parent for the dialog.
     */
    public SelectMarkingDialog(Shell parent)
    {
        super(parent, Messages.getString("SelectMarkingDialog.Title"), true,
                new MarkingViewerFilter());
    }

    @Override
    public void updateOKStatus(List selection)
    {
        // Folders or multiple selections give an ERROR status, which blocks OK; the empty message
        // keeps the status line blank.
        if (selection != null && selection.size() == 1 &&
            selection.get(0) instanceof MarkingWrapper)
        {
            mStatus = new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null);
        }
        else
        {
            mStatus = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, "", null);
        }
        updateStatus(mStatus);
    }

    @Override
    public void itemAdded(AbstractMomsConfigurationObject item)
    {
    }

    @Override
    public void itemRenamed(AbstractMomsConfigurationObject item)
    {
    }

    @Override
    public boolean onDoubleClickItem(Object item)
    {
        if (item instanceof MarkingWrapper)
        {
            // Presses OK directly; the method still returns true for items that are not markings.
            buttonPressed(Window.OK);
        }
        return true;
    }

    @Override
    public boolean itemDeleted(AbstractMomsConfigurationObject item)
    {
        return false;
    }

    public void load(MarkingWrapper markingWrapper,
            MomsConfigurationHandler handler)
    {
        // The handler is loaded first, and then the given marking is stored as the inherited
        // selection so it starts preselected.
        load(handler);
        mSelection = markingWrapper;
    }
}
