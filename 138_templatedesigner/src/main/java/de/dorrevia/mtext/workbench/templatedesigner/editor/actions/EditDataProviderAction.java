/*
 * Edits the selected data provider in a dialog, then reports the change and refreshes the data
 * binding buffer.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.dialogs.DataProviderDialog;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction.IContentActionListener.DesignerObjectChangeType;
import de.dorrevia.mtext.workbench.templatedesigner.model.UsesObject;

import org.eclipse.jface.dialogs.IDialogConstants;

/**
 * Action implementation for editing a data provider.
 */
public class EditDataProviderAction extends AbstractDataProviderAction
{
    /**
     * Runs the dialog action.
     */
    @Override
    public void run()
    {
        if (isEnabled())
        {
            // The dialog works with the edited file and project, plus the document template and
            // helper held by the superclass.
            DataProviderDialog dialog = new DataProviderDialog(getShell(), getEditedFile(), getProject(), mDocumentTemplate, mHelper);
            dialog.setTitle(Messages.getString("TitleDataProviderEdit"));
            UsesObject dataProvider = (UsesObject)getSelectedObject();
            dialog.load(dataProvider);
            // After OK the values are saved to the object and listeners hear of the edit, and only
            // then is the helper's data binding buffer updated. Cancel changes nothing.
            if (dialog.open() == IDialogConstants.OK_ID)
            {
                dialog.save(dataProvider);
                notifyActionExecuted(dataProvider, DesignerObjectChangeType.EDIT);
                mHelper.updateDataBindingFileBuffer();
            }
        }
    }

}
