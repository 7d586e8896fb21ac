/*
 * Builds an INodeValueProvider for a DOM node from that node, a parent NodeValueProvider and a
 * tree node declaration.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Node;

public interface INodeValueProviderFactory {

	INodeValueProvider getNodeValueProvider(Node n,
			NodeValueProvider parent,
			ITreeNodeDeclaration tree);

}
