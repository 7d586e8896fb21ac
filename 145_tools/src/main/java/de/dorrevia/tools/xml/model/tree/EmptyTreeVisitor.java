/*
 * Gives ITreeVisitor callbacks that do nothing, and startNodeVisit answers true for every node.
 * Subclasses override only the callbacks they need, and the class can only be used through a
 * subclass because it is abstract.
 */
package de.dorrevia.tools.xml.model.tree;

import de.dorrevia.mtext.workbench.common.util.tree.ITreeVisitor;

public abstract class EmptyTreeVisitor<T> implements ITreeVisitor<T>
{
    /**
     * @see de.dorrevia.mtext.workbench.common.util.tree.ITreeVisitor#startNodeVisit(java.lang.Object)
     */
    public boolean startNodeVisit(T node)
    {
        return true;
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.util.tree.ITreeVisitor#visit(java.lang.Object)
     */
    public void visit(T node)
    {
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.util.tree.ITreeVisitor#endNodeVisit(java.lang.Object)
     */
    public void endNodeVisit(T node)
    {
    }
}
