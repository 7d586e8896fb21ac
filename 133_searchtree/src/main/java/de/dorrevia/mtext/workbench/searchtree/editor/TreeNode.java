package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Node entry of editable search tree.
 */
public class TreeNode {
	public TreeNode(NodeType type, String name, String id) {
		mType = type;
		mName = name;
		mId = id;
	}

	/**
	 * Kept in step with the parent's children list by appendChild, insertChild and removeChild;
	 * setChildren does not touch it.
	 */
	private TreeNode mParentNode;

	private List<TreeNode> mChildren = new ArrayList<TreeNode>();

	private NodeType mType;

	public void setType(NodeType type) {
		mType = type;
	}

	/**
	 * Read-only view. After setChildren it no longer reflects this node's children.
	 */
	public List<TreeNode> getChildren() {
		return Collections.unmodifiableList(mChildren);
	}

	public boolean hasChildren() {
		if (mChildren.size() > 0) {
			return true;
		}
		return false;
	}

	public int getChildCount() {
		return mChildren.size();
	}

	private String mName;

	private String mId;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public TreeNode getChild(int index) {
		return mChildren.get(index);
	}

	/**
	 * A node sits in at most one children list. Appending a child of this node moves it to the
	 * end. Always returns true.
	 */
	public boolean appendChild(TreeNode childNode) {
		// take over child from any old parents
		TreeNode parent = childNode.getParentNode();
		if (parent != null)
			parent.removeChild(childNode);

		mChildren.add(childNode);
		childNode.setParentNode(this);
		return true;
	}

	public TreeNode getParentNode() {
		return mParentNode;
	}

	public void setParentNode(TreeNode parent) {
		mParentNode = parent;
	}

	public boolean isReferenceNode() {
		return false;
	}

	public String getRefFile() {
		return "";
	}

	/**
	 * Removes the first entry that equals the node and clears its parent link only if one was
	 * found.
	 */
	public boolean removeChild(TreeNode childNode) {
		// remove child, including model node child
		boolean remove = mChildren.remove(childNode);
		if (remove) {
			childNode.setParentNode(null);
			return true;
		}
		return false;
	}

	/**
	 * Inserts the node at specified position
	 * 
	 * @param childNode
	 * @param index
	 * @return true if affected, false otherwise
	 */
	protected boolean insertChild(TreeNode childNode, int index) {
		// take over child from any old parents
		TreeNode parent = childNode.getParentNode();
		if (parent != null)
			parent.removeChild(childNode);

		int count = getChildCount();
		// Any index outside 0..count-1 appends. For example, index 5 with 3 children adds the node
		// at position 3.
		if (index < 0 || index >= count)
			mChildren.add(childNode);
		else
			mChildren.add(index, childNode);
		childNode.setParentNode(this);

		return true;
	}

	/**
	 * Inserts the node before an existent specified node.
	 * 
	 * @param insertedNode
	 * @param nextNode
	 * @return true if inserted, false if no inserted at anchor is present
	 */
	public boolean insertChild(TreeNode insertedNode, TreeNode nextNode) {
		// take over child from any old parents
		TreeNode parent = insertedNode.getParentNode();
		// The node is detached before the anchor is looked up. For children [A,B,C], inserting C
		// before B gives [A,C,B]. If the anchor is missing, false is returned and the node stays
		// detached.
		if (parent != null)
			parent.removeChild(insertedNode);

		int indexOf = mChildren.indexOf(nextNode);
		if (indexOf < 0)
			return false;
		return insertChild(insertedNode, indexOf);
	}

	public void replaceChild(TreeNode insertedNode, TreeNode removedNode) {
		// The removed node is only taken out if the new one could be placed before it.
		boolean b = insertChild(insertedNode, removedNode);
		if (b) {
			removeChild(removedNode);
		}
	}

	public TreeNode getFirstChild() {
		if (getChildCount() == 0) {
			return null;
		}
		return getChild(0);
	}

	public NodeType getType() {
		return mType;
	}

	/**
	 * @return the next sibling node or null if no such sibling exists
	 */
	public TreeNode getNextSibling() {
		TreeNode parentNode = getParentNode();
		if (parentNode == null)
			return null;

		// check target index and count
		int indexOf = parentNode.mChildren.indexOf(this);
		if (indexOf < 0)
			return null;
		int indexNext = indexOf + 1;
		int count = parentNode.getChildCount();
		if (indexNext >= count)
			return null;

		TreeNode result = parentNode.getChild(indexNext);
		return result;
	}

	public TreeNode getPreviousSibling() {
		TreeNode parentNode = getParentNode();
		if (parentNode == null)
			return null;

		// check target index and count
		int indexOf = parentNode.mChildren.indexOf(this);
		if (indexOf < 0)
			return null;
		int indexPrevious = indexOf - 1;
		if (indexPrevious < 0)
			return null;
		TreeNode result = parentNode.getChild(indexPrevious);
		return result;
	}

	/** Returns true if the node contains the target node as subsequent child */
	public boolean containsChild(TreeNode targetNode) {
		// find target node at subsequent children
		for (int i = 0; i < getChildCount(); i++) {
			TreeNode node = getChild(i);
			if (targetNode == node) {
				return true;
			}
			if (node.containsChild(targetNode))
				return true;
		}

		return false;
	}

	/** Sets the child nodes */
	public void setChildren(List<TreeNode> children) {
		// The caller's list is kept by reference, and parent links of the given nodes are not
		// updated.
		this.mChildren = children;
	}

	/**
	 * Find the first node of the specified types.
	 * 
	 * @param type desired node types
	 * @return this node or the first subsequent child of one of the types, or null if none found
	 */
	public TreeNode findFirst(Set<NodeType> type) {
		// Pre-order, depth-first: this node is checked before its children, and children in list
		// order.
		if (type.contains(mType))
			return this;
		for (int i = 0; i < getChildCount(); i++) {
			TreeNode result = getChild(i).findFirst(type);
			if (result != null)
				return result;
		}

		return null;
	}

	public static interface IDescriptionTreeNode {
		public String getName();

		public void setName(String name);

		public String getDescription();

		public void setDescription(String description);
	}

}
