/*
 * Supplies the node editor with values for character escape options: each call to
 * getNodeValueProvider builds a CharacterEscapeOptionsValueProvider from the DOM node, the parent
 * value provider and the tree node declaration it is given.
 */
package de.dorrevia.editor.xml.mtext.nodeeditor.extension;

import de.dorrevia.editor.xml.mtext.nodeeditor.CharacterEscapeOptionsValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Node;

/**
 * <p>This is a factory for character escape options value providers.</p>
 */
public class CharacterEscapeOptionsValueProviderFactory implements INodeValueProviderFactory {
	
	/**
	 * {@inheritDoc}
	 */
	public INodeValueProvider getNodeValueProvider(Node aNode, NodeValueProvider aParentValueProvider, ITreeNodeDeclaration aTreeNodeDeclaration) {
		// A new provider is constructed on every call; nothing is cached or shared between nodes.
		return new CharacterEscapeOptionsValueProvider(aNode, aParentValueProvider, aTreeNodeDeclaration);
	}
}
