/*
 * Creates a template search tree. The page lets the user pick a project, and the tree gets a
 * localized root folder name with an empty description. With the base defaults the root folder is
 * visible, so a root node file named by a generated id plus .mst is also written under
 * .templatetree.
 */
package de.dorrevia.mtext.workbench.searchtree.wizards;

import de.dorrevia.mtext.workbench.searchtree.Messages;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.INewWizard;

/**
 * Wizard to create a new template search tree MST.
 *
 */
public class TemplateSearchTreeWizard extends SearchTreeWizard implements INewWizard {

    @Override
    SearchTreeWizardPage createPage(ISelection selection) {
        return new TemplateSearchTreeWizardPage(selection);
    }

    @Override
    String getWizardTitle() {
        return Messages.getString("TemplateSearchTreeWizard.NEW_TEMPLATE_TREE_WIZARD_TITLE");
    }

    @Override
    public String getRootNodeDescription() {
        return "";
    }

    @Override
    public String getRootNodeName() {
        return Messages.getString("ModelTreeEditor.NEW_TEMPLATESEARCH_ROOT");
    }

    @Override
    public String getSaveFolder() {
        return ".templatetree";
    }

    @Override
    public String getFileExtension() {
        return ".mst";
    }

}
