package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * Expand the structured tree for all levels.
 */
public class TreeExpandAllAction extends AbstractTreeAction
{
    /**
     * Creates an instance.
     * 
     * @param treeViewer the tree viewer.
     * @param contentDesigner the content designer.
     */
    public TreeExpandAllAction(TreeViewer treeViewer, ContentDesigner contentDesigner)
    {
        super(treeViewer, contentDesigner);

        // Only the command id is set, which ties the action to its key binding. No text or icon is
        // assigned here.
        setActionDefinitionId("de.dorrevia.mtext.tonic.workbench.contentdesigner.expandAll"); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        // This expands every level of the whole tree, not only the selection.
        mTreeViewer.expandAll();
    }
}
