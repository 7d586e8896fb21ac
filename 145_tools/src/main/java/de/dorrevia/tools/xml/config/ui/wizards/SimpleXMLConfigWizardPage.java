/*
 * Supplies the generic new-file page with a title and description from XMLEditorMessages, a
 * default file name and the xml extension.
 */
package de.dorrevia.tools.xml.config.ui.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import org.eclipse.jface.viewers.ISelection;

/**
 * Main page of the wizard for creating a new XML configuration file.
 */
public class SimpleXMLConfigWizardPage extends SimpleNewFileWizardMainPage {
	public SimpleXMLConfigWizardPage(ISelection selection) {
		super(selection);

		setTitle(XMLEditorMessages._UI_WIZARD_PAGE_TITLE);
		setDescription(XMLEditorMessages._UI_WIZARD_PAGE_DESCRIPTION);
	}

	/**
	 * The default name already ends in the extension returned below.
	 */
	@Override
	protected String getDefaultFileName() {
		return "new_file.xml";
	}

	@Override
	protected String getExtension() {
		return "xml";
	}
}
