/*
 * Wraps a non-null DOM node so that items compare and hash by that node alone, which makes two
 * items, subclasses included, equal when their nodes are equal.
 */
package de.dorrevia.tools.xml.config.ui.tree;

import org.w3c.dom.Node;

public class TreeViewerItem
{
	private final Node mNode;
	
	public TreeViewerItem(Node node) {
		if (node == null) {
			throw new NullPointerException();
		}
		this.mNode = node;
	}
	
	public Node getNode() {
		return mNode;
	}
	
	@Override
	public int hashCode() {
		return mNode.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TreeViewerItem)) {
			return false;
		}
		TreeViewerItem treeItem = (TreeViewerItem) obj;
		return mNode.equals(treeItem.mNode);
	}
	
}
