/*
 * Supplies the steps for building a tree of schema node declarations. Children come from the
 * content model node behind each declaration and are resolved to declarations through the schema
 * query given at construction. Each new tree node is handed its parent when it is created, so
 * attaching a child is left empty.
 */
package de.dorrevia.tools.xml.model.tree;

import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;
import de.dorrevia.tools.xml.model.TreeNodeDeclaration;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQuery;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;

public class NodeDeclarationTreeBuildingStrategy implements ITreeBuildingStrategy<INodeDeclaration, ITreeNodeDeclaration>
{
    /**
     * Resolves content model nodes to declarations; it is set once by the constructor.
     */
    private XMLSchemaQuery mXMLSchemaQuery;

    public NodeDeclarationTreeBuildingStrategy(XMLSchemaQuery aXMLSchemaQuery)
    {
        mXMLSchemaQuery = aXMLSchemaQuery;
    }

    /**
     * @see de.dorrevia.tools.xml.model.tree.ITreeBuildingStrategy#addChild(java.lang.Object, java.lang.Object)
     */
    public void addChild(ITreeNodeDeclaration parent, ITreeNodeDeclaration child)
    {
        // do nothing
    }

    /**
     * @see de.dorrevia.tools.xml.model.tree.ITreeBuildingStrategy#createNode(java.lang.Object, java.lang.Object)
     */
    public ITreeNodeDeclaration createNode(INodeDeclaration node, ITreeNodeDeclaration parent)
    {
        final TreeNodeDeclaration treeNodeDeclaration = new TreeNodeDeclaration(node, parent);
        return treeNodeDeclaration;
    }

    /**
     * @see de.dorrevia.tools.xml.model.tree.ITreeBuildingStrategy#getChildren(java.lang.Object)
     */
    public List<INodeDeclaration> getChildren(INodeDeclaration node)
    {
        final INodeDeclaration nodeDeclaration = node;
        final CMNode cmnode = nodeDeclaration.getCMNode();
        // Content model children are mapped one to one and keep their order, so the result has the
        // same size as the list from ContentModelUtils. Whatever getNodeDeclaration returns for a
        // child, null included, goes into the list.
        final List<CMNode> children = ContentModelUtils.getChildren(cmnode);
        final List<INodeDeclaration> result = new ArrayList<INodeDeclaration>(children.size());
        // convert to NodeDeclarations
        for (int i = 0, size = children.size(); i < size; ++i)
        {
            final CMNode child = children.get(i);
            final INodeDeclaration childNodeDeclaration = mXMLSchemaQuery.getNodeDeclaration(child);
            result.add(childNodeDeclaration);
        }
        return result;
    }
}
