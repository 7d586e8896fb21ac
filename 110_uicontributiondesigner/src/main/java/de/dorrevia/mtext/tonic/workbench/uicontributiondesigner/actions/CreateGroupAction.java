/*
 * Action with a toolbar icon that adds a group under the single selected element. It sends a
 * creation request for GroupModel to that element's edit part and runs whatever command comes
 * back.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Activator;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GroupModel;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.ui.IWorkbenchPart;

public class CreateGroupAction extends AbstractSelectionAction {
    public static final String CREATE_GROUP_ACTION_ID = "createGroup";

    public CreateGroupAction(IWorkbenchPart part) {
        super(part);

        setId(CREATE_GROUP_ACTION_ID);
        setImageDescriptor(Activator.getImageDescriptor("icons/new_group.gif"));
        setDisabledImageDescriptor(Activator.getImageDescriptor("icons/new_group_dis.gif"));
        setText(Messages.getString("CreateGroupAction.Title"));

        setEnabled(false);
    }

    /**
     * The command is built here only to test that it exists, and it is built again in run, so
     * enablement tracks the current selection.
     */
    protected boolean calculateEnabled() {
        if (getCommand() == null || !super.calculateEnabled()) {
            return false;
        }
        return true;
    }

    public void run() {
        Command cmd = getCommand();
        if (cmd != null) {
            execute(cmd);
        }
    }

    /**
     * Needs exactly one selected part; that part's edit policies decide whether a group can be
     * created under it.
     */
    private Command getCommand() {
        List selected = getSelectedObjects();
        if (selected.size() == 1) {
            Object part = selected.get(0);
            return ((AbstractEditPart) part).getCommand(new CreateNewRequest(GroupModel.class));
        }
        return null;
    }
}
