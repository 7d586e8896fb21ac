/*
 * Wizard page that proposes where an extracted output settings file goes: the folder of the given
 * file and a default name from the message bundle, with the outputSettings extension.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class TonicOutputSettingsExtractionPage extends SimpleNewFileWizardMainPage
{
    private static final String DEFAULT_FILENAME_MSG_KEY = "TonicOutputSettingsWizard.DefaultOutputSettingsName";
    private IFile mFile;

    public TonicOutputSettingsExtractionPage(IFile file)
    {
        super(null);
        mFile = file;
        setTitle(Messages.getString("TonicOutputSettingsExtractionPage.PageTitle"));
        setDescription(Messages.getString("TonicOutputSettingsExtractionPage.PageDesc"));
    }

    protected void initializeFromSelection()
    {
        IPath fullPath = mFile.getFullPath();
        // removeLastSegments(1) drops the file name, e.g. /Proj/docs/a.xml becomes /Proj/docs.
        // Unlike the model extraction page, it uses no remembered folder.
        mFilenameEditor.setContainerName(fullPath.removeLastSegments(1).toString());
        mFilenameEditor.setFileName(getDefaultFileName());
    }

    protected String getDefaultFileName()
    {
        return Messages.getString(DEFAULT_FILENAME_MSG_KEY);
    }

    protected String getExtension()
    {
        return "outputSettings";
    }
}
