/*
 * Supplies the settings a generic XML config wizard needs to create an insertion point rules file:
 * the document template id, the plugin id, a localized title and a main page. The page is an
 * anonymous subclass of the shared new-file page that fixes the extension to mipr and takes its
 * default file name from the message bundle.
 */
package de.dorrevia.mtext.workbench.searchtree.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;

import org.eclipse.ui.INewWizard;

/**
 * Wizard to create a new insertion rules xml config file.
 *
 */
public class NewInsertionPointRulesWizard extends SimpleXMLConfigWizard implements INewWizard {

    @Override
    public String getDocumentTemplateId() {
        return "de.dorrevia.mtext.workbench.searchtree.InsertionPointRulesTemplate";
    }

    @Override
    protected String getTitle() {
        return Messages.getString("NewInsertionPointRulesWizard.Title");
    }

    @Override
    protected String getPluginId() {
        return "de.dorrevia.mtext.workbench.searchtree";
    }

    @Override
    protected SimpleNewFileWizardMainPage createMainPage() {
        // Built from the workbench selection held by the parent class, so the page starts from
        // what the user had selected.
        SimpleNewFileWizardMainPage result = new SimpleNewFileWizardMainPage(mWorkbenchSelection) {
            @Override
            protected String getExtension() {
                return "mipr";
            }

            @Override
            protected String getDefaultFileName() {
                return Messages.getString("NewInsertionPointRulesWizard.DefaultFileName");
            }
        };
        result.setDescription(Messages.getString("NewInsertionPointRulesWizard.Description"));
        result.setTitle(Messages.getString("NewInsertionPointRulesWizard.Title"));
        return result;
    }

}
