/*
 * Main wizard page for new templates: it sets a localized title, description and default name,
 * fixes the extension to "mtxt", and exposes the chosen name up to its first dot.
 */
package de.dorrevia.mtext.workbench.templatedesigner.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

import org.eclipse.jface.viewers.ISelection;

public class NewFilePage extends SimpleNewFileWizardMainPage
{

    public NewFilePage(ISelection selection)
    {
        super(selection);
        setTitle(Messages.getString("NewTemplatePageTitle"));
        setDescription(Messages.getString("NewFilePage_Description"));
    }

    protected String getDefaultFileName()
    {
        return Messages.getString("DefaultTemplateName");
    }

    protected String getExtension()
    {
        return "mtxt";
    }

    public String getFileNameWithoutExtension()
    {
        String fileName = getFileName();
        // Cuts at the first dot, so "a.b.mtxt" gives "a"; a name without a dot is returned whole.
        int index = fileName.indexOf('.');
        fileName = index == -1 ? fileName : fileName.substring(0, index);
        return fileName;
    }
}
