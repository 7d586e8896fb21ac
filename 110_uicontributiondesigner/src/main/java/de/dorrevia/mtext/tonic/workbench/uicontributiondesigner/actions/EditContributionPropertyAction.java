/*
 * Action that applies one property value to one element through a prebuilt command. It extends
 * SelectionAction directly, so it skips the selection filtering and the editor's execution
 * bracket.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.EditContributionPropertyCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import org.eclipse.gef.ui.actions.SelectionAction;

public class EditContributionPropertyAction extends SelectionAction {
    private EditContributionPropertyCommand editContributionPropertyCommand;

    public EditContributionPropertyAction(AbstractPart part, Object id, Object value) {
        super(part.getEditor());
        // Built once with the given part, id and value, so each run executes this same command
        // instance.
        editContributionPropertyCommand = new EditContributionPropertyCommand(part, id, value);
    }

    public void run() {
        execute(editContributionPropertyCommand);
    }

    /**
     * Always enabled, whatever the current selection is.
     */
    protected boolean calculateEnabled() {
        return true;
    }
}
