/*
 * Creates a model search tree. The page lets the user pick a project, and the tree gets a
 * localized root folder name with an empty description. Because the base defaults keep the root
 * folder visible, a root node file with a generated id is also saved under .modelsearchtree with
 * the .mst extension.
 */
package de.dorrevia.mtext.workbench.searchtree.wizards;

import de.dorrevia.mtext.workbench.searchtree.Messages;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.INewWizard;

public class ModelSearchTreeWizard extends SearchTreeWizard implements INewWizard {

    @Override
    SearchTreeWizardPage createPage(ISelection selection) {
        return new ModelSearchTreeWizardPage(selection);
    }

    @Override
    String getWizardTitle() {
        return Messages.getString("ModelSearchTreeWizard.Title");
    }

    @Override
    public String getRootNodeDescription() {
        return "";
    }

    @Override
    public String getRootNodeName() {
        return Messages.getString("ModelTreeEditor.NEW_MODELSEARCH_ROOT");
    }

    @Override
    public String getSaveFolder() {
        return ".modelsearchtree";
    }

    @Override
    public String getFileExtension() {
        return ".mst";
    }

}
