/*
 * Menu action that adds an action link under the single selected element. The same creation
 * request is used both to decide enablement and to build the command that run executes.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ActionLinkModel;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.ui.IWorkbenchPart;

public class CreateActionLinkAction extends AbstractSelectionAction {
    public static final String CREATE_ACTION_LINK_ACTION_ID = "createActionLink";

    public CreateActionLinkAction(IWorkbenchPart part) {
        super(part);

        setId(CREATE_ACTION_LINK_ACTION_ID);
        setText(Messages.getString("CreateActionLinkAction.Title"));

        setEnabled(false);
    }

    /**
     * Enabled only when the selected part answers the creation request with a command; a null
     * answer means it cannot hold an action link.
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
     * Works only with exactly one selected part. The cast holds because getSelectedObjects returns
     * only graphical edit parts.
     */
    private Command getCommand() {
        List selected = getSelectedObjects();
        if (selected.size() == 1) {
            Object part = selected.get(0);
            return ((AbstractEditPart) part).getCommand(new CreateNewRequest(ActionLinkModel.class));
        }
        return null;
    }
}
