/*
 * Adds two recursive checks to tree nodes. Each check decides by node type first and only looks at
 * the children when the type is not handled explicitly.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;

public abstract class AbstractModelTreeNode extends TreeNode
{
	public AbstractModelTreeNode(NodeType type, String name, String id) {
		super(type, name, id);
	}
	
	/**
	 * The query and virtualfolder types answer true, and model and modelList answer false. Any
	 * other type counts as virtual if at least one AbstractModelTreeNode child is virtual, checked
	 * recursively.
	 */
	public boolean isVirtualSearchNode() {
		switch (getType()) {
		case model:
			return false;
		case query:
		case queryAtom:
		case queryAnd:
		case queryOr:
		case virtualfolder:
		case documentQuery:
			return true;
		case modelList:
			return false;			
		default:
			int cnt = getChildCount();
			for (int i = 0; i < cnt; i++) {
				TreeNode child = getChild(i);
				if (child instanceof AbstractModelTreeNode && ((AbstractModelTreeNode)child).isVirtualSearchNode()) return true;
			}
			return false;
		}
	}	

	/**
	 * Only model, queryAtom and virtualfolder nodes refuse outright. Any other node refuses if
	 * some AbstractModelTreeNode descendant reached through such nodes refuses. A node without
	 * children allows the switch.
	 */
	public boolean canSwitchVirtualNodeType() {
		switch (getType()) {
		case model:
			return false;
			
		case queryAtom:
			return false;
		case virtualfolder:
			return false;
		default:
			int cnt = getChildCount();
			for (int i = 0; i < cnt; i++) {
				TreeNode child = getChild(i);
				if (child instanceof AbstractModelTreeNode && !((AbstractModelTreeNode)child).canSwitchVirtualNodeType()) return false;
			}
			return true;
		}
	}
}
