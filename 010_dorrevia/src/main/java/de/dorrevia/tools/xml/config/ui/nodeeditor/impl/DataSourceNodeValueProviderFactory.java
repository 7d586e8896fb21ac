/*
 * Stateless singleton factory that returns a DataSourceValueProvider for each requested node.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactory;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Node;

public class DataSourceNodeValueProviderFactory implements INodeValueProviderFactory {

	/**
	 * Created once at class load, so getInstance always returns this same object.
	 */
	private static final DataSourceNodeValueProviderFactory instance = new DataSourceNodeValueProviderFactory();
	
	static public DataSourceNodeValueProviderFactory getInstance() {
		return instance;
	}

	public INodeValueProvider getNodeValueProvider(Node aNode, NodeValueProvider aParentValueProvider, ITreeNodeDeclaration aTreeNodeDeclaration) {
		// Each call builds a new provider, so no state is shared between nodes.
		return new DataSourceValueProvider(aNode, aParentValueProvider, aTreeNodeDeclaration);
	}
}
