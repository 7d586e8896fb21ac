/*
 * Creates a NodeExistValueProvider per request, passing node, parent provider and tree declaration
 * through unchanged; the factory holds no state and is reached through the one shared instance
 * from getInstance.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactory;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Node;

/**
 * Factory implementation for {@link INodeValueProviderFactory} for empty nodes.
 * @see NodeExistValueProvider
 */
public class NodeExistValueProviderFactory implements INodeValueProviderFactory {
	/**
	 * the shared instance of this type
	 */
	private static final NodeExistValueProviderFactory instance = new NodeExistValueProviderFactory();
	
	public static NodeExistValueProviderFactory getInstance() {
		return instance;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public INodeValueProvider getNodeValueProvider(Node node,
		NodeValueProvider parentValueProvider, ITreeNodeDeclaration treeNodeDeclaration) {
		// A new provider is built on every call, so no provider is shared between nodes.
		return new NodeExistValueProvider(node, parentValueProvider, treeNodeDeclaration);
	}
}
