/*
 * Lets the user rearrange structured-field nodes in the outline by drag and drop. validateDrop
 * decides whether the current selection may land on the hovered item. drop clears the target when
 * it is one of the dragged items. performDrop moves each selected AFP node in the DOM before,
 * after or into the target. The view is then refreshed by running the callback given at
 * construction.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.outline;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFAdapter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

/**
 * Allows actions on AFP Nodes inside the Outline Tree.
 **/
class TreeNodeActionAdapter extends ViewerDropAdapter {
  /**
   * Run once after each performDrop that had an SFAdapter target, so the owner can rebuild the
   * tree from the changed DOM.
   */
  private final Runnable mTreeUpdateCallback;

  TreeNodeActionAdapter(final Viewer pViewer, final Runnable pTreeUpdateCallback) {
    super(pViewer);
    mTreeUpdateCallback = pTreeUpdateCallback;
  }

  @Override
  public boolean validateDrop(final Object pTarget, final int pOperation,
                              final TransferData pTransferType) {
    if (!(pTarget instanceof SFAdapter)) {
      return false;
    }
    final SFAdapter targetItem = (SFAdapter) pTarget;
    // A leaf node can serve as a before or after target but can never take children, so an ON drop
    // onto it is refused.
    if (targetItem.getAFPNode() instanceof AFPLeafNode && getCurrentLocation() == LOCATION_ON) {
      return false;
    }

    // Set from the first selected item; with an empty selection the loop never runs and validation
    // returns true.
    TreeItem commonParent = null;
    final List selected = getTreeSelection();
    for (final Object item : selected) {
      // allow only SF children nodes to be dropped
      if (!(item instanceof SFAdapter)) {
        return false;
      }
      final SFAdapter selectedItem = (SFAdapter) item;

      final TreeItem itemParent = selectedItem.getTreeParent();

      // all items should have the same parent
      if (commonParent == null) {
        commonParent = itemParent;
      } else {
        if (!commonParent.equals(itemParent)) {
          return false;
        }
      }

      // nodes without a parent can't be moved or used as target
      if (selectedItem.getAFPNode().getParent() == null
              || targetItem.getAFPNode().getParent() == null) {
        return false;
      }

      // a node can't be dropped into its own subtree
      if (AFPOutlinePage.isGrandparent(selectedItem.getAFPNode(), targetItem.getAFPNode())) {
        return false;
      }

      // do not drop on itself
      if (item.equals(targetItem)) {
        return false;
      }
    }

    return true; // valid drop (all selected items are SF nodes)
  }

  @Override
  public void drop(final DropTargetEvent pEvent) {
    if (pEvent.item instanceof org.eclipse.swt.widgets.TreeItem) {
      // dropping onto one of the selected items yields no target
      pEvent.data = pEvent.item.getData();
      final List selected = getTreeSelection();
      for (int i = 0; i < selected.size(); i++) {
        final Object item = selected.get(i);
        if (item instanceof SFAdapter) {
          final SFAdapter selectedItem = (SFAdapter) item;
          if (selectedItem.equals(pEvent.data)) {
            pEvent.data = null;
          }
        }
      }
    }
    super.drop(pEvent);
  }

  @Override
  public boolean performDrop(final Object pData) {
    if (pData instanceof SFAdapter) {
      final SFAdapter target = (SFAdapter) pData;
      final AFPNode node = target.getAFPNode();
      final List selected = getTreeSelection();
      // Each node is inserted next to the same target, so AFTER and ON would reverse the
      // selection. Reversing first keeps the order: for A,B dropped after T, B is inserted first
      // (T,B), then A (T,A,B). BEFORE already gives A,B,T.
      if (getCurrentLocation() != LOCATION_BEFORE) {
        // reverse order, for all other operations than LOCATION_BEFORE
        Collections.reverse(selected);
      }
      for (final Object object : selected) {
        if (object instanceof SFAdapter) {
          final SFAdapter item = (SFAdapter) object;
          final AFPNode itemNode = item.getAFPNode();
          handleNodeDrop(node, itemNode);
        }
      }

      // now self-managed tree update callback
      mTreeUpdateCallback.run();
      return true;
    }
    return false;
  }

  private List getTreeSelection() {
    // The list returned here is reordered in place by performDrop.
    return ((IStructuredSelection) getViewer().getSelection()).toList();
  }

  private void handleNodeDrop(final AFPNode pNode, final AFPNode pItemNode) {
    try {
      // The moved node is detached from its old parent before it is inserted relative to the
      // target; nodes without a parent are left untouched.
      if (pNode.getParent() != null && pItemNode.getParent() != null) {
        pItemNode.getParent().removeChild(pItemNode);
        if (getCurrentLocation() == LOCATION_AFTER) {
          pNode.getParent().insertAfter(pItemNode, pNode);
        } else if (getCurrentLocation() == LOCATION_BEFORE) {
          pNode.getParent().insertBefore(pItemNode, pNode);
        } else if (getCurrentLocation() == LOCATION_ON && pNode instanceof AFPObjectNode) {
          ((AFPObjectNode) pNode).addFirst(pItemNode);
        }
      }
    } catch (IOException ioe) {
      // An I/O failure is logged rather than thrown, so the remaining selected nodes are still
      // processed and the update callback still runs.
      AFPViewerPlugin.logError(AFPOutlinePage.class, ioe.getMessage(), ioe);
    }
  }

}
