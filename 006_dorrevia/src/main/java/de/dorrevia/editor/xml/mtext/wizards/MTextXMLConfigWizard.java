/*
 * A new-file wizard for the configuration document, built from a fixed template id. It relabels
 * the main page the base class adds, then appends the global settings page after it.
 */
package de.dorrevia.editor.xml.mtext.wizards;

import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.editor.xml.mtext.res.MTextEditorResources;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;

public class MTextXMLConfigWizard extends SimpleXMLConfigWizard {
    
    /**
     * The template id handed to the base wizard.
     */
    public static final String TEMPLATE_ID = "mtext_conf_template";
    
    @Override
    public String getDocumentTemplateId() {
        return TEMPLATE_ID;
    }
    
    @Override
    protected String getTitle() {
        return Messages.getString("MTextXMLConfigWizard.TITLE");
    }
    
    private WizardPage mGlobalSettingsPage;
    
    @Override
    public void addPages() {

        // The main page is used right after this call, so the base method must have created it
        // first.
        super.addPages();

        mMainPage.setTitle(Messages.getString("MTextXMLConfigWizard.MAIN_PAGE_TITLE"));
        mMainPage.setDescription(Messages.getString("MTextXMLConfigWizard.MAIN_PAGE_DESCRIPTION"));
        mMainPage.setImageDescriptor(ImageDescriptor.createFromFile(MTextEditorResources.class, "newConfigWizBan.png"));

        // Added after the main page, so it comes second in the wizard.
        mGlobalSettingsPage = new MTextXMLConfigPageGlobalSettings(getSelection());
        addPage(mGlobalSettingsPage);

    }
    
    @Override
    protected String getPluginId() {
        return "de.dorrevia.tools.xml.config.mtext";
    }
    
    @Override
    protected SimpleNewFileWizardMainPage createMainPage() {
        // Supplies the page that proposes the default file name.
        return new MTextXMLConfigWizardMainPage(mWorkbenchSelection);
    }

}
