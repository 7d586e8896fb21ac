/*
 * Builds a tree of TreeNodeDeclaration objects from a schema node declaration, reading each
 * declaration's children from its content model node and resolving them through the schema query.
 * Each created tree node is passed its built parent and recorded in a map by declaration, which
 * callers read after buildTree.
 */
package de.dorrevia.tools.xml.model.tree;

import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;
import de.dorrevia.tools.xml.model.TreeNodeDeclaration;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;

public class TreeNodeDeclarationBuilder extends AbstractTreeBuilder<INodeDeclaration, TreeNodeDeclaration>
{
    private XMLSchemaQuery mXMLSchemaQuery;
    /** Map from INodeDeclaration to tree node. */
    private Map<INodeDeclaration, ITreeNodeDeclaration> mCreatedNodeMap = null;

    public TreeNodeDeclarationBuilder(XMLSchemaQuery aXMLSchemaQuery)
    {
        mXMLSchemaQuery = aXMLSchemaQuery;
    }

    @Override
    public TreeNodeDeclaration buildTree(INodeDeclaration rootNode)
    {
        // A new map is made for each build, so views returned earlier by getCreatedNodeMap keep
        // showing the previous build's map. Before any build the map is null, so read it only
        // afterwards.
        mCreatedNodeMap = new HashMap<INodeDeclaration, ITreeNodeDeclaration>();
        return super.buildTree(rootNode);
    }

    @Override
    protected void addChild(TreeNodeDeclaration parent, TreeNodeDeclaration child)
    {
        // nothing to do
    }

    @Override
    protected TreeNodeDeclaration createNode(INodeDeclaration node, INodeDeclaration parent,
            TreeNodeDeclaration buildParent)
    {
        final TreeNodeDeclaration treeNodeDeclaration;
        treeNodeDeclaration = new TreeNodeDeclaration(node, buildParent);
        // If one declaration appears at several tree positions, the map keeps only the last tree
        // node created for it.
        mCreatedNodeMap.put(node, treeNodeDeclaration);
        return treeNodeDeclaration;
    }

    @Override
    protected List getChildren(INodeDeclaration node)
    {
        final INodeDeclaration nodeDeclaration = node;
        final CMNode cmnode = nodeDeclaration.getCMNode();
        final List<CMNode> children = ContentModelUtils.getChildren(cmnode);
        // Same conversion as NodeDeclarationTreeBuildingStrategy: one declaration for each content
        // model child, in order.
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

    public Map<INodeDeclaration, ITreeNodeDeclaration> getCreatedNodeMap()
    {
        // Read-only view, so callers cannot change the recorded mapping.
        return Collections.unmodifiableMap(mCreatedNodeMap);
    }
}
