/*
 * Builds a tree of node value providers that mirrors an already built declaration tree, taking
 * each node's children straight from the declaration node. For each node it picks a provider
 * factory by the editor id in the declaration's GUI info. It then asks that factory for a provider
 * under the parent provider built so far. Every provider is also recorded in a list in creation
 * order and in a map by its declaration, and callers read both after buildTree. The static helpers
 * make a single provider outside a full build.
 */
package de.dorrevia.tools.xml.model.tree;

import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactoryFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;
import de.dorrevia.tools.xml.model.TreeNodeDeclaration;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a NodeValueProvider tree.
 */
public class NodeValueProviderTreeBuilder extends AbstractTreeBuilder<ITreeNodeDeclaration, NodeValueProvider>
{
    /** The mapping from NodeDeclaration instances to NodeValueProvider instances. Is filled when building the tree. */
    private Map<INodeDeclaration, NodeValueProvider> mNodeValueProviderMap = null;
    /** The list of NodeValueProvider instances which have been created. Is filled when building the tree. */
    private List<NodeValueProvider> mNodeValueProviderList = null;

    public NodeValueProviderTreeBuilder(IXMLSchemaQuery aXMLSchemaQuery)
    {
    }

    @Override
    public NodeValueProvider buildTree(ITreeNodeDeclaration rootNode)
    {
        // Fresh collections are created on each call, so the results describe only the latest
        // build. Before the first call both fields are null, so read them only after a build.
        mNodeValueProviderMap = new HashMap<INodeDeclaration, NodeValueProvider>();
        mNodeValueProviderList = new ArrayList<NodeValueProvider>();
        return super.buildTree(rootNode);
    }

    @Override
    protected void addChild(NodeValueProvider parent, NodeValueProvider child)
    {
        // nothing to do
    }

    @Override
    protected NodeValueProvider createNode(ITreeNodeDeclaration node, ITreeNodeDeclaration parent,
            NodeValueProvider buildParent)
    {
        final NodeValueProvider nodeValueProvider = createNodeValueProvider(node, parent, buildParent);
        final INodeDeclaration nodeDeclaration = nodeValueProvider.getNodeDeclaration();
        // Keyed by the provider's own declaration. If two tree nodes share one declaration, the
        // later provider replaces the earlier one in the map, while the list keeps both.
        this.mNodeValueProviderMap.put(nodeDeclaration, nodeValueProvider);
        this.mNodeValueProviderList.add(nodeValueProvider);
        return nodeValueProvider;
    }

    private static NodeValueProvider createNodeValueProvider(ITreeNodeDeclaration node,
            ITreeNodeDeclaration parent, NodeValueProvider buildParent)
    {
        final ITreeNodeDeclaration treeNodeDeclaration;
        treeNodeDeclaration = node;

        // The factory is chosen by the base declaration's editor id. The built parent goes to the
        // factory, since addChild does nothing.
        final INodeDeclaration nodeDeclaration = treeNodeDeclaration.getBaseNodeDeclaration();
        final String editorId = nodeDeclaration.getGuiInfo().getEditorId();

        final INodeValueProviderFactoryFactory nodeValueProviderFactoryFactory = XMLEditorUtils
                .getNodeValueProviderFactoryFactory();
        final INodeValueProviderFactory nodeValueProviderFactory = nodeValueProviderFactoryFactory
                .getFactory(editorId);
        // The result is cast to NodeValueProvider, so a factory returning another implementation
        // fails here with ClassCastException.
        final NodeValueProvider nodeValueProvider = (NodeValueProvider) nodeValueProviderFactory.getNodeValueProvider(null,
                buildParent, treeNodeDeclaration);
        return nodeValueProvider;
    }

    public static NodeValueProvider createNodeValueProvider(INodeDeclaration nodeDeclaration)
    {
        final TreeNodeDeclaration treeNodeDeclaration;
        // Wraps the declaration in a root tree node with no parent, so the provider gets no parent
        // either.
        treeNodeDeclaration = new TreeNodeDeclaration(nodeDeclaration, null);
        final NodeValueProvider nodeValueProvider = createNodeValueProvider(treeNodeDeclaration, null, null);
        return nodeValueProvider;
    }

    public static NodeValueProvider createNodeValueProvider(INodeDeclaration nodeDeclaration,
            NodeValueProvider parentNodeValueProvider)
    {
        final ITreeNodeDeclaration parentTreeNodeDeclaration;
        // A null parent provider gives a root-level tree node; otherwise the new tree node is
        // created with the parent's tree declaration as its parent.
        if (parentNodeValueProvider != null)
            parentTreeNodeDeclaration = parentNodeValueProvider.getTreeNodeDeclaration();
        else
            parentTreeNodeDeclaration = null;

        final TreeNodeDeclaration treeNodeDeclaration;
        treeNodeDeclaration = new TreeNodeDeclaration(nodeDeclaration, parentTreeNodeDeclaration);
        final NodeValueProvider nodeValueProvider = createNodeValueProvider(treeNodeDeclaration,
                parentTreeNodeDeclaration, parentNodeValueProvider);
        return nodeValueProvider;
    }

    @Override
    protected List<ITreeNodeDeclaration> getChildren(ITreeNodeDeclaration node)
    {
        final List<ITreeNodeDeclaration> children = node.getChildren();
        return children;
    }

    public Map<INodeDeclaration, NodeValueProvider> getNodeValueProviderMap()
    {
        return mNodeValueProviderMap;
    }

    public NodeValueProvider[] getNodeValueProviders()
    {
        final NodeValueProvider[] array;
        // The array keeps creation order: depth first, each parent before its children. For
        // example, root A with children B (holding D) and C gives A, B, D, C.
        array = mNodeValueProviderList.toArray(new NodeValueProvider[mNodeValueProviderList.size()]);
        return array;
    }
}
