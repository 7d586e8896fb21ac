/*
 * Turns an outline selection into AFP nodes and answers questions about it. Nodes come from the
 * SFAdapter items in the selection. Any node that has a selected ancestor is dropped, and the
 * remaining nodes are cloned into a new root, compared, or used to pick a name. Results follow the
 * order in which the viewer's selection list reports the items.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.outline.actions;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;

public final class AFPOutlineSelectionUtils {
  private AFPOutlineSelectionUtils() {
  }

  /**
   * Nested nodes are removed first, so the new root's children are clones of the outermost
   * selected nodes only.
   */
  public static AFPObjectNode selectionToDOM(final IStructuredSelection pIStructuredSelection)
          throws IOException {
    final List<AFPNode> selectedNodes = selectionToNodeList(pIStructuredSelection);
    removeNestedNodes(selectedNodes);
    final AFPObjectNode root = new AFPObjectNode();

    for (final AFPNode node : selectedNodes) {
      root.addLast(node.clone());
    }

    return root;
  }

  /**
   * True when mapping every item to its nearest SFAdapter ancestor gives the same outermost nodes
   * as the SFAdapter items alone. For example, selecting only non-SFAdapter children of field F
   * gives {} against {F}, which is false; selecting F together with those children is true. An
   * empty selection gives two empty sets, which is true.
   */
  public static boolean selectionIsStructuredFields(final IStructuredSelection pIStructuredSelection) {
    final Set<AFPNode> nodes = new LinkedHashSet<>(selectionToNodeList(pIStructuredSelection));
    removeNestedNodes(nodes);

    // In case we selected the children of an object node, the nodes will not be the same,
    // but it is allowed. Because the SFAdapter has a reference to his parent.
    final Set<AFPNode> nearestParents =
            new LinkedHashSet<>(selectionToNodeListNearestParents(pIStructuredSelection));
    removeNestedNodes(nearestParents);

    return Objects.equals(nodes, nearestParents);
  }

  public static String deriveNameFromSelection(final IStructuredSelection pIStructuredSelection) {
    final List<AFPNode> selectedNodes = selectionToNodeList(pIStructuredSelection);
    removeNestedNodes(selectedNodes);
    final List<String> nameCandidates = new ArrayList<>();

    try {
      for (final AFPNode node : selectedNodes) {
        if (node instanceof AFPObjectNode) {
          final String name = ((AFPObjectNode) node).getName();
          if (name != null && !name.isEmpty()) {
            nameCandidates.add(name);
          }
        }
      }

      // Only a single non-empty object-node name is used; zero candidates or two or more fall back
      // to "selection".
      return nameCandidates.size() == 1 ? nameCandidates.get(0) : "selection";
    } catch (final IOException pE) {
      // getName can throw IOException, which is rethrown unchecked so callers need not declare it.
      throw new RuntimeException(pE);
    }
  }

  public static List<AFPNode> selectionToNodeList(final IStructuredSelection pIStructuredSelection) {
    final List selectedItems = pIStructuredSelection.toList();
    final List<AFPNode> nodes = new ArrayList<>();

    // Items that are not SFAdapter are skipped, so the list can be shorter than the selection.
    for (final Object item : selectedItems) {
      if (item instanceof SFAdapter) {
        final SFAdapter selectedItem = (SFAdapter) item;
        final AFPNode afpNode = selectedItem.getAFPNode();
        nodes.add(afpNode);
      }
    }

    return nodes;
  }

  public static List<AFPNode> selectionToNodeListNearestParents(
          final IStructuredSelection pIStructuredSelection) {
    final List selectedItems = pIStructuredSelection.toList();
    final List<AFPNode> nodes = new ArrayList<>();

    for (final Object item : selectedItems) {
      Object parentItem = item;
      // Climbs tree parents until it reaches an SFAdapter; an item that is not a TreeItem, or
      // whose chain ends without one, adds nothing.
      while (parentItem != null && !(parentItem instanceof SFAdapter) && parentItem instanceof TreeItem) {
        parentItem = ((TreeItem) parentItem).getTreeParent();
      }

      if (parentItem instanceof SFAdapter) {
        final SFAdapter selectedItem = (SFAdapter) parentItem;
        final AFPNode afpNode = selectedItem.getAFPNode();
        nodes.add(afpNode);
      }
    }

    return nodes;
  }

  private static void removeNestedNodes(final Collection<AFPNode> pNodes) {
    // The snapshot is taken before any removal, so a node is dropped when any ancestor was in the
    // original input. Selecting A, its child B and its grandchild C leaves only A.
    final Set<AFPNode> nodeSet = new HashSet<>(pNodes);
    pNodes.removeIf(node ->  {
      // Remove any nodes which are contained in another one,
      // to not cause duplication for example
      AFPNode parent = node.getParent();

      while (parent != null) {
        if (nodeSet.contains(parent)) {
          return true;
        }

        parent = parent.getParent();
      }

      return false;
    });
  }
}
