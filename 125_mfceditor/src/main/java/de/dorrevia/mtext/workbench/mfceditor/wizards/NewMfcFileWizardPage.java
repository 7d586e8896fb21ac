/*
 * Main page of the mfc new-file wizard; it sets a localized title and description and gives the
 * generic SimpleNewFileWizardMainPage base its suggested file name and the extension.
 */
package de.dorrevia.mtext.workbench.mfceditor.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.mfceditor.Messages;

import org.eclipse.jface.viewers.ISelection;

public class NewMfcFileWizardPage extends SimpleNewFileWizardMainPage {
    private static final String DEFAULT_MFC_FILE_NAME = "new_template.mfc";

    private static final String MFC_FILE_EXTENSION = "mfc";

    public NewMfcFileWizardPage(ISelection selection) {
        super(selection);
        setTitle(Messages.getString("NewMfcFileWizardPage.WizardPageTitle")); //$NON-NLS-1$
        setDescription(Messages.getString("NewMfcFileWizardPage.WizardPageDescription")); //$NON-NLS-1$
        // Stores the selection in the inherited field as well as passing it to the superclass
        // constructor.
        this.selection = selection;
    }

    protected String getDefaultFileName() {
        return DEFAULT_MFC_FILE_NAME;
    }

    protected String getExtension() {
        return MFC_FILE_EXTENSION;
    }
}
