/*
 * Edits the selected condition element in a dialog and reports the change.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.dialogs.ConditionDialog;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction.IContentActionListener.DesignerObjectChangeType;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionElementObject;

import org.eclipse.jface.dialogs.IDialogConstants;

/**
 * Action implementation for editing condition.
 */
public class EditConditionAction extends AbstractAction
{
    /**
     * Run the action.
     */
    @Override
    public void run()
    {
        if (isEnabled())
        {
            ConditionDialog dialog = new ConditionDialog(getShell());
            ConditionElementObject element = (ConditionElementObject)getSelectedObject();
            // The dialog also receives the element of the condition's parent and the edited file;
            // the cast requires the selection to be a condition element.
            dialog.load(element, element.getParent().getElement(), getEditedFile());
            dialog.setTitle(Messages.getString("TitleConditionEdit"));
            // Only OK writes the dialog values back and sends the EDIT notification; cancel leaves
            // the element unchanged.
            if (dialog.open() == IDialogConstants.OK_ID)
            {
                dialog.save(element);
                notifyActionExecuted(element, DesignerObjectChangeType.EDIT);
            }
        }
    }
}
