/*
 * Hands out extension value providers through one shared instance. Each call builds a new
 * ExtensionNodeValueProvider from the given node, parent provider and tree declaration.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.extension;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Node;

/**
 * INodeValueProvider factory for extension nodes
 */
public class ExtensionNodeValueProviderFactory implements INodeValueProviderFactory
{
    /**
     * Created eagerly. The factory holds no other state, so one instance serves all callers.
     */
    private static final ExtensionNodeValueProviderFactory instance = new ExtensionNodeValueProviderFactory();

    public static ExtensionNodeValueProviderFactory getInstance()
    {
        return instance;
    }

    public INodeValueProvider getNodeValueProvider(Node node, NodeValueProvider parentValueProvider,
            ITreeNodeDeclaration treeNodeDeclaration)
    {
        // A new provider is built for each node.
        return new ExtensionNodeValueProvider(node, parentValueProvider, treeNodeDeclaration);
    }
}
