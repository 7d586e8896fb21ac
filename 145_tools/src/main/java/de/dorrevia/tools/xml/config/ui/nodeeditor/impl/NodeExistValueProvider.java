/*
 * Maps an element whose mere presence acts as a switch to the strings "true" and "false". Reading
 * reports whether the node exists, and writing creates or removes it through the base provider;
 * any input counts as valid.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * {@link INodeValueProvider} used for empty nodes
 * (elements that are only present to indicate a feature).
 */
public class NodeExistValueProvider extends NodeValueProvider {
	
	public NodeExistValueProvider(Node node, 
		NodeValueProvider parentValueProvider, ITreeNodeDeclaration treeNodeDeclaration) {
		super(node, parentValueProvider, treeNodeDeclaration);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean doChangeValue(String oldValue, String newValue) {
		// Only "true", in any case, switches on; a value matching the current state changes
		// nothing and returns false.
		boolean newState = Boolean.valueOf(newValue).booleanValue();
		Node node = this.getNode();
		if (newState == true && node == null) {
			Node newNode = this.getOrCreateNode();
			if (newNode != null) {
				return true;
			}
			return false;
		} else if (newState == false && node != null) {
			return this.resetNode();
		} else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getValue() {
		Node node = this.getNode();
		// Without an own node, the parent's default node is searched for a child element of the
		// declared name, so presence there also reads as "true".
		if (node == null && this.getParent() != null) {
			Node defaultParentNode = this.getParent().getDefaultNode();
			if (defaultParentNode instanceof Element) {
				node = DOMUtils.getChildElement((Element)defaultParentNode, this.getNodeDeclaration().getName());
			}
		}
		return Boolean.toString(node != null);
	}

	/**
	 * This kind of provider is always valid.
	 * @return always true
	 */
	@Override
	public boolean isValid(String newValue) {
		return true;
	}
}
