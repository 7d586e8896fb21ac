/*
 * Singleton factory that creates a new plain NodeValueProvider for each request, passing the node,
 * parent provider and tree declaration through.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactory;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Node;

public class DefaultNodeValueProviderFactory implements INodeValueProviderFactory
{
	/**
	 * The class has no fields, so the one eagerly created instance can be shared.
	 */
	private static final DefaultNodeValueProviderFactory instance = new DefaultNodeValueProviderFactory();
	
	public static DefaultNodeValueProviderFactory getInstance()
	{
		return instance;
	}
	
	@Override
	public INodeValueProvider getNodeValueProvider(Node node, NodeValueProvider parentValueProvider,
			ITreeNodeDeclaration treeNodeDeclaration)
	{
		return new NodeValueProvider(node, parentValueProvider, treeNodeDeclaration);
	}
}
