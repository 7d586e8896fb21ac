/*
 * Walks an already built declaration tree by returning the children list each tree node holds,
 * without consulting the schema again, unlike the builders that derive children from the content
 * model.
 */
package de.dorrevia.tools.xml.model.tree;

import de.dorrevia.mtext.workbench.common.util.tree.ITreeContentWalkStrategy;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import java.util.List;

public class TreeNodeDeclarationWalkStrategy implements ITreeContentWalkStrategy<ITreeNodeDeclaration, ITreeNodeDeclaration>
{
    /**
     * @see de.dorrevia.mtext.workbench.common.util.tree.ITreeContentWalkStrategy#getChildren(java.lang.Object)
     */
    public List<ITreeNodeDeclaration> getChildren(ITreeNodeDeclaration node)
    {
        final List<ITreeNodeDeclaration> children = node.getChildren();
        return children;
    }
}
