package de.dorrevia.mtext.workbench.searchtree.modeltree;

/**
 * Visits the nodes of a model search tree depth-first (see ModelTreeNode.acceptVisit).
 */
public interface IModelTreeVisitor {

    /**
     * Called before the node's children; false skips them and the node's endVisit.
     */
    boolean startVisit(ModelTreeNode node);

    /**
     * Called after the node's children; false stops the walk.
     */
    boolean endVisit(ModelTreeNode node);
}
