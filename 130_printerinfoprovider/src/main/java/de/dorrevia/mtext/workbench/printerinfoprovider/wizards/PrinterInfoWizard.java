/*
 * Adapts a generic XML configuration wizard to create printer definition files. It supplies the
 * template id, title and plugin id, relabels the main page after the base pages exist, and
 * proposes a default file name.
 */
package de.dorrevia.mtext.workbench.printerinfoprovider.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizardPage;

/**
 * Wizard for creating a printer info file. <br>
 */
public class PrinterInfoWizard extends SimpleXMLConfigWizard
{
	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.printerinfoprovider";

	public String getDocumentTemplateId() {
		return "printer-defs";
	}

	protected String getTitle() {
		return Messages.PrinterInfoWizard_TITLE;
	}

	protected String getPluginId() {
		return PLUGIN_ID;
	}

	@Override
	public void addPages() {
		super.addPages();
        // Set after super.addPages() so these labels override any set while the pages were
        // created.
        mMainPage.setTitle(Messages.PrinterInfoWizard_0);
        mMainPage.setDescription(Messages.PrinterInfoWizard_1);
	}

	protected SimpleNewFileWizardMainPage createMainPage() {
		// The anonymous subclass changes only the suggested file name; everything else comes from
		// SimpleXMLConfigWizardPage.
		return new SimpleXMLConfigWizardPage(mWorkbenchSelection) {
			protected String getDefaultFileName() {
				return "printerInfo.xml";
			}
		};
	}
}
