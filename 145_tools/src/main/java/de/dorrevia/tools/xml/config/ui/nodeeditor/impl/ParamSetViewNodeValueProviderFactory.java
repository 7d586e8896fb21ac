/*
 * Supplies ParamSetViewNodeValueProvider objects through one shared factory instance: callers get
 * it from getInstance(), and each getNodeValueProvider call builds a new provider for the node,
 * parent provider and tree declaration it is given.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactory;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Node;

public class ParamSetViewNodeValueProviderFactory implements INodeValueProviderFactory {

	private static final ParamSetViewNodeValueProviderFactory INSTANCE = new ParamSetViewNodeValueProviderFactory();

	public static ParamSetViewNodeValueProviderFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Nothing is cached, so two calls for the same node give two separate providers.
	 */
	public INodeValueProvider getNodeValueProvider(Node aNode,
			NodeValueProvider aParentValueProvider,
			ITreeNodeDeclaration aTreeNodeDeclaration) 
	{
		return new ParamSetViewNodeValueProvider(aNode, aParentValueProvider, aTreeNodeDeclaration);
	}
}
