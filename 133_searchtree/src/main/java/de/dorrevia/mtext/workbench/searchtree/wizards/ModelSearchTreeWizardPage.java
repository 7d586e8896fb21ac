/*
 * Base project page set up with a localized name, title and description; the tree file is
 * modelsearchtree.mst, which also hides from the table any project that already contains that
 * file.
 */
package de.dorrevia.mtext.workbench.searchtree.wizards;

import de.dorrevia.mtext.workbench.searchtree.Messages;

import org.eclipse.jface.viewers.ISelection;

/**
 * Main page of the new MST (model search tree) wizard.
 *
 */
public class ModelSearchTreeWizardPage extends SearchTreeWizardPage {

    public ModelSearchTreeWizardPage(ISelection sel) {
        super(Messages.getString("ModelSearchTreeWizardPage.WIZARD_NAME"), sel);
        setTitle(Messages.getString("ModelSearchTreeWizardPage.WIZARD_TITLE"));
        setDescription(Messages.getString("ModelSearchTreeWizardPage.WIZARD_DESCRIPTION"));

    }

    @Override
    protected String getTreeFileName() {
        return "modelsearchtree.mst";
    }

}
