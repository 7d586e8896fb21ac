/*
 * Menu action that adds a guide folder under the single selected element. Enablement and execution
 * both depend on the command that the element's edit part returns.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideFolderModel;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.ui.IWorkbenchPart;

public class CreateGuideFolderAction extends AbstractSelectionAction {
    public static final String CREATE_GUIDE_FOLDER_ACTION_ID = "createGuideFolder";

    public CreateGuideFolderAction(IWorkbenchPart part) {
        super(part);

        setId(CREATE_GUIDE_FOLDER_ACTION_ID);
        setText(Messages.getString("CreateGuideFolderAction.Title"));

        setEnabled(false);
    }

    /**
     * Disabled when the selected part returns no command for a guide folder or when it cannot be
     * edited.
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
     * Any selection size other than one leaves the action without a command.
     */
    private Command getCommand() {
        List selected = getSelectedObjects();
        if (selected.size() == 1) {
            Object part = selected.get(0);
            return ((AbstractEditPart) part).getCommand(new CreateNewRequest(GuideFolderModel.class));
        }
        return null;
    }
}
