/*
 * Callbacks through which AbstractMultipageEditorContributor lets each delegate build actions, add
 * menu items and follow changes of the active editor and page.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IEditorPart;

public interface AbstractMultipageEditorContributorDelegate {

	void contributeToMenu(IMenuManager menuManager);
	
	void buildActions(AbstractMultipageEditorContributor multipageEditorContributor);
	
	void setActiveEditor(IEditorPart part);

	void setActivePage(IEditorPart part);

	IAction getAction(IEditorPart editor, String id);

}
