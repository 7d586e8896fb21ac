/*
 * A main wizard page that only swaps in a default file name for the new configuration document.
 */
package de.dorrevia.editor.xml.mtext.wizards;

import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizardPage;

import org.eclipse.jface.viewers.ISelection;

public class MTextXMLConfigWizardMainPage extends SimpleXMLConfigWizardPage {

	public MTextXMLConfigWizardMainPage(ISelection selection) {
		super(selection);
	}
	
    @Override
    protected String getDefaultFileName() {
        return "mtext.conf.xml";
    }
	
}
