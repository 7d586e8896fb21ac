/*
 * Wraps a DOM node like TreeViewerItem, but its hash is one more than the node's own hash.
 */
package de.dorrevia.tools.xml.config.ui.tree;

import org.w3c.dom.Node;

public class RefNodeTreeViewerItem extends TreeViewerItem {

	public RefNodeTreeViewerItem(Node refElem) {
		super(refElem);
	}
	
	public int hashCode() {
		return super.hashCode() + 1;
	}
	
}
