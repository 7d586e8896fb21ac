/*
 * Base project page with a localized name, title and description; its tree file templatetree.mst
 * is both the name of the created file and the filter that hides projects already holding it.
 */
package de.dorrevia.mtext.workbench.searchtree.wizards;

import de.dorrevia.mtext.workbench.searchtree.Messages;

import org.eclipse.jface.viewers.ISelection;

/**
 * Page of the wizard to create a new template search tree.
 */
public class TemplateSearchTreeWizardPage extends SearchTreeWizardPage {

    public TemplateSearchTreeWizardPage(ISelection sel) {
        super(Messages.getString("TemplateSearchTreeWizardPage.TEMPLATE_TREE_WIZARD_NAME"), sel);
        setTitle(Messages.getString("TemplateSearchTreeWizardPage.TEMPLATE_TREE_WIZARD_TITLE"));
        setDescription(Messages.getString("TemplateSearchTreeWizardPage.TEMPLATE_TREE_WIZARD_DESCRIPTION"));
    }

    @Override
    protected String getTreeFileName() {
        return "templatetree.mst";
    }
}
