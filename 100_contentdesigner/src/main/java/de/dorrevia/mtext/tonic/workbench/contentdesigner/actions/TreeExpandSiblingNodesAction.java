package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * Expand the sibling nodes of the current selected node.
 */
public class TreeExpandSiblingNodesAction extends AbstractTreeAction
{
    /**
     * Creates an instance.
     * 
     * @param treeViewer the tree viewer.
     * @param contentDesigner the content designer.
     */
    public TreeExpandSiblingNodesAction(TreeViewer treeViewer, ContentDesigner contentDesigner)
    {
        super(treeViewer, contentDesigner);

        setActionDefinitionId("de.dorrevia.mtext.tonic.workbench.contentdesigner.expandSiblingNodes"); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        AbstractObject currentNode = getSelectionNode();
        // With no selection, or with a top-level node whose parent is null, nothing is expanded.
        if (currentNode == null)
        {
            return; // TODO handling null
        }
        AbstractObject parentNode = currentNode.getParent();
        if (parentNode == null)
        {
            return; // TODO handling null
        }

        // The siblings include the selected node itself, so it is expanded too. Each sibling is
        // expanded through all levels.
        List<AbstractObject> siblings = parentNode.getChildren();
        for (AbstractObject abstractObject : siblings)
        {
            mTreeViewer.expandToLevel(abstractObject, TreeViewer.ALL_LEVELS);
        }
    }

    private AbstractObject getSelectionNode()
    {
        // The cast requires that every tree element is an AbstractObject.
        return (AbstractObject) SWTUtils.getSelectionNode(mTreeViewer);
    }
}
