/*
 * Main page of the new-template wizard, supplying the page title and description, the localized
 * default file name and the "template" extension that SimpleNewFileWizardMainPage uses.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import org.eclipse.jface.viewers.ISelection;

public class TonicTemplatePage extends SimpleNewFileWizardMainPage {
    public TonicTemplatePage(ISelection selection) {
        super(selection);
        setTitle(Messages.getString("TonicTemplatePage.PageTitle"));
        setDescription(Messages.getString("TonicTemplatePage.PageDesc"));
    }

    @Override
    protected String getDefaultFileName() {
        return Messages.getString("TonicTemplateWizard.DefaultTemplateName");
    }

    @Override
    protected String getExtension() {
        // This is the same extension that TonicTranslationsExportInputPage accepts as export
        // input.
        return "template";
    }
}
