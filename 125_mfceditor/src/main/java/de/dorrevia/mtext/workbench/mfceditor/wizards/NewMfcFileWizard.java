/*
 * Supplies an Eclipse new-file wizard for mfc files by filling the hooks of the generic
 * SimpleNewFileWizard: the dialog title, the main page where the user picks the target, the plugin
 * id, and the initial content, which is read from a template bundled as a class resource.
 */
package de.dorrevia.mtext.workbench.mfceditor.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.mfceditor.MFCEditorPlugin;
import de.dorrevia.mtext.workbench.mfceditor.Messages;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;

public class NewMfcFileWizard extends SimpleNewFileWizard {
    private static final String MFC_FILE_TEMPLATE_PATH = "//resource/new_template.mfc";

    public NewMfcFileWizard() {
        setNeedsProgressMonitor(true);
    }

    protected InputStream openContentStream(IContainer container, IFile file) throws IOException {
        // Every new file gets the same template content whatever container and file are chosen;
        // Class.getResourceAsStream returns null when no resource matches the path.
        InputStream inputStream = MFCEditorPlugin.class.getResourceAsStream(MFC_FILE_TEMPLATE_PATH);
        return inputStream;
    }

    protected String getTitle() {
        return Messages.getString("NewMfcFileWizard.WizardTitle");
    }

    protected SimpleNewFileWizardMainPage createMainPage() {
        return new NewMfcFileWizardPage(getSelection());
    }

	@Override
	protected String getPluginId() {
		return "de.dorrevia.mtext.workbench.mfceditor"; //$NON-NLS-1$
	}
}
