package de.dorrevia.mtext.workbench.common.util.tree;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Walks a tree depth-first, parents before their children and children in the order the strategy
 * gives them. The children of a node are taken before the node's children are visited, so a
 * visitor may detach the node it visits.
 */
public final class TreeTraversal {

  private TreeTraversal() {
  }

  /**
   * Visits the root and all its descendants.
   */
  public static <T> void depthFirst(T root, IVisitor<T> visitor, ITreeContentWalkStrategy<T, T> strategy) {
    Deque<T> stack = new ArrayDeque<T>();
    stack.push(root);
    while (!stack.isEmpty()) {
      T node = stack.pop();
      visitor.visit(node);
      List<T> children = strategy.getChildren(node);
      for (int i = children.size() - 1; i >= 0; i--) {
        stack.push(children.get(i));
      }
    }
  }

  /**
   * Visits the root and its descendants. An {@link ITreeVisitor} decides for each node with
   * startNodeVisit whether the node and its subtree are visited; for such a node visit is called,
   * then its children are walked, then endNodeVisit is called.
   */
  public static <T> void depthFirstRecursive(T node, IVisitor<T> visitor, ITreeContentWalkStrategy<T, T> strategy) {
    ITreeVisitor<T> treeVisitor = visitor instanceof ITreeVisitor ? (ITreeVisitor<T>) visitor : null;
    if (treeVisitor != null && !treeVisitor.startNodeVisit(node)) {
      return;
    }
    visitor.visit(node);
    for (T child : strategy.getChildren(node)) {
      depthFirstRecursive(child, visitor, strategy);
    }
    if (treeVisitor != null) {
      treeVisitor.endNodeVisit(node);
    }
  }
}
