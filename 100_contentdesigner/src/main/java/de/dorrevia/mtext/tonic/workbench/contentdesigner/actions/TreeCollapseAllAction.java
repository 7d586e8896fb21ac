/*
 * An action that collapses every node of the content designer tree, whatever is selected, using
 * the inherited viewer mTreeViewer.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * collapse all nodes of the tree
 */
public class TreeCollapseAllAction extends AbstractTreeAction {

    public TreeCollapseAllAction(TreeViewer treeViewer, ContentDesigner contentDesigner) {
        super(treeViewer, contentDesigner);
        
        setActionDefinitionId("de.dorrevia.mtext.tonic.workbench.contentdesigner.collapseAll"); //$NON-NLS-1$
    }

    @Override
  	public void run() {
		mTreeViewer.collapseAll();
    }
}
