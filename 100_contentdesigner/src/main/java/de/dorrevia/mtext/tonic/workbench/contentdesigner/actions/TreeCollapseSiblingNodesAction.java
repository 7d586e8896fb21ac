/*
 * Collapses the selected node and all its siblings, with every level below them, leaving the
 * parent expanded. Redrawing is paused while the nodes collapse.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.List;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * collapse all sibling nodes of the current selected node
 */
public class TreeCollapseSiblingNodesAction extends AbstractTreeAction {

    public TreeCollapseSiblingNodesAction(TreeViewer viewer, ContentDesigner part) {
        super(viewer, part);
        setActionDefinitionId("de.dorrevia.mtext.tonic.workbench.contentdesigner.collapseSiblingNodes"); //$NON-NLS-1$
    }

    @Override
    public void run() {
        // Nothing happens when there is no selection or when the selected node has no parent.
        AbstractObject selectionNode = getSelectionNode();
        if (selectionNode == null) {
            return;
        }
        AbstractObject parentNode = selectionNode.getParent();
        if (parentNode == null) {
            return;
        }
        /* Suspend redrawing while the nodes are collapsed */
        mTreeViewer.getTree().setRedraw(false);
        // The finally block turns redrawing back on even if a collapse throws.
        try {
            List<AbstractObject> children = parentNode.getChildren();
            for (AbstractObject node : children) {
                // ALL_LEVELS collapses each sibling's whole subtree, the selected node included.
                mTreeViewer.collapseToLevel(node, AbstractTreeViewer.ALL_LEVELS);
            }
        } finally {
            mTreeViewer.getTree().setRedraw(true);
        }
    }

    private AbstractObject getSelectionNode() {
        return (AbstractObject) SWTUtils.getSelectionNode(mTreeViewer);
    }
}
