/*
 * Chooses the initial content of a new model file from three templates kept in the plugin's
 * preference store and runs the chosen one through executeTemplate for the new file. doFinish
 * records the file name before delegating, and openContentStream reads that name to decide.
 */
package de.dorrevia.mtext.workbench.modeldesigner.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.common.wizard.TemplateExecutionNewFileWizard;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;

import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A wizard to create a new model file from a template.
 * 
 */
public class ModelDesignerNewWizard extends TemplateExecutionNewFileWizard
{
    /**
     * Null until doFinish runs; openContentStream calls equals on it, so it must be set before the
     * content is requested.
     */
    private String modelName;

    protected SimpleNewFileWizardMainPage createMainPage()
    {
        return new ModelDesignerNewWizardPage(mWorkbenchSelection);
    }

    protected String getPluginId()
    {
        return "de.dorrevia.mtext.workbench.modeldesigner"; //$NON-NLS-1$
    }

    protected String getTitle()
    {
        return Messages.getString("ModelDesignerNewWizard.NEW_MODEL_DIALOG_TITLE"); //$NON-NLS-1$
    }

    protected InputStream openContentStream(IContainer container, IFile file)
    {
        // get default content
        IPreferenceStore preferenceStore = ModelDesignerPlugin.getDefault().getPreferenceStore();
        // The special templates are chosen by exact, case-sensitive name matches; any other file
        // name gets newModelContents.
        if (modelName.equals("#DOCUMENT_DEFAULTS.mtxm")) //$NON-NLS-1$
            return executeTemplate(preferenceStore.getString("newDocumentDefaultsContents"), file); //$NON-NLS-1$

        if (modelName.equals("#SGNEND.mtxm")) //$NON-NLS-1$
            return executeTemplate(preferenceStore.getString("newSgnEndContents"), file); //$NON-NLS-1$

        return executeTemplate(preferenceStore.getString("newModelContents"), file); //$NON-NLS-1$
    }

    @Override
    protected void doFinish(String containerName, String fileName, IProgressMonitor monitor) throws CoreException
    {
        modelName = fileName;
        super.doFinish(containerName, fileName, monitor);
    }
}
