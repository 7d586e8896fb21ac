package de.dorrevia.mtext.workbench.common.swt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Zustandsobjekt eines hierarchischen <code> Tree </code> Widgets. Ueber die
 * Methode <code> applyStateTo </code> wird dieser gespeicherte Zustand wieder
 * geladen.
 * 
 */
/*
 * Implementierungsdetails:
 * 
 * Da die TreeItems, die dieses Objekte anwenden sollen Teil eines anderen
 * <code> Tree </code> Widgets einer uebereinstimmenden Baumhierarchie sind,
 * muessen die intern verwendeten Zuordnungen zu den relevanten Eigenschaften auf Basis
 * der String-Werte und nicht der TreeItems selbst ermittelt werden.
 */
public class TreeState {

	/**
	 * Unlabelled root. Its mChildren holds the top-level nodes, and its mSelectedNodeList collects
	 * every selected node in the tree.
	 */
	private TreeNode mTreeNode;

	/**
	 * Erstellt ein <code> Tree </code> Zustandsobjekt. Dabei werden die
	 * notwendigen Informationen aus dem im Argument uebergebenen Objekt
	 * ermittelt.
	 * 
	 * @param tree
	 *            Hierarchisches<code> Tree </code> Widget, von dem ueber eine
	 *            Kopie dieses Objekte der Zustand erhalten werden soll.
	 */
	public TreeState(Tree tree) {
		TreeItem[] items = tree.getItems();
		mTreeNode = new TreeNode();
		mTreeNode.mSelectedNodeList = new ArrayList<TreeNode>();
		if (items.length > 0) {
			TreeItem[] selection = tree.getSelection();
			List<TreeItem> selectionList = Arrays.asList(selection);
			for (TreeItem item : items) {
				init(item, mTreeNode, selectionList);
			}
		}
	}

	/**
	 * Erstellt ein <code> Tree </code> Zustandsobjekt. Dabei werden die
	 * notwendigen Informationen aus dem im Argument uebergebenen Objekt
	 * ermittelt.
	 * 
	 * @param treeviewer
	 *            Hierarchischer <code> Tree </code> Widget, von dem ueber eine
	 *            Kopie dieses Objekte der Zustand erhalten werden soll.
	 */
	public TreeState(TreeViewer treeviewer) {
		this(treeviewer.getTree());
	}

	private TreeNode init(TreeItem treeitem, TreeNode parent, List<TreeItem> selection) {
		TreeNode treeNode = new TreeNode();
		treeNode.mLabel = treeitem.getText();
		treeNode.mExpand = treeitem.getExpanded();
		// TreeItem does not override equals, so this is an identity check against the live
		// selection.
		treeNode.mSelected = selection.contains(treeitem);
		if (treeNode.mSelected) {
			mTreeNode.mSelectedNodeList.add(treeNode);
		}
		TreeItem[] items = treeitem.getItems();
		for (TreeItem treeItemChild : items) {
			init(treeItemChild, treeNode, selection);
		}

		if (null != parent) {
			// Children are keyed by label, so siblings with the same text collapse into one entry
			// and the last one visited wins.
			parent.mChildren.put(treeNode.mLabel, treeNode);
		}
		return treeNode;
	}

	/**
	 * Hebt den gekapselten Zustand auf einem uebereinstimmenden <code> Tree
	 * </code> Objekt auf.
	 * 
	 * @param tree
	 *            Hierarchisches<code> Tree </code> Widget, von dem ueber eine
	 *            Kopie dieses Objekte der Zustand erhalten werden soll.
	 */
	public void applyStateTo(Tree tree) {
		// Items are matched by their label path. An item without a match keeps its current state,
		// and its subtree is skipped.
		TreeItem[] items  = tree.getItems();
		List<TreeItem> selectionList = new ArrayList<TreeItem>();
		for (TreeItem treeItem : items) {
			applyStateTo(treeItem, mTreeNode, selectionList);
		}
		TreeItem[] selection = selectionList.toArray(new TreeItem[selectionList.size()]);
		if (null != selection && selection.length > 0) {
			// Only one item is selected. Because children are collected before their parent, the
			// deepest match found first wins.
			tree.select(selection[0]);
		}
	}

	/**
	 * Hebt den gekapselten Zustand auf einem uebereinstimmenden <code> Tree
	 * </code> Objekt auf.
	 * 
	 * @param treeviewer
	 *            Hierarchischer <code> Tree </code> Widget, von dem ueber eine
	 *            Kopie dieses Objekte der Zustand erhalten werden soll.
	 */
	public void applyStateTo(TreeViewer treeviewer) {
		// expandAll first creates child items so they can be matched. Saved nodes are then
		// collapsed as recorded, while unmatched items stay expanded.
		treeviewer.expandAll();
		Tree tree = treeviewer.getTree();
		this.applyStateTo(tree);
		// The selection set on the widget is passed back through the viewer, so the viewer's
		// selection handling also sees it.
		ISelection selection = treeviewer.getSelection();
		if (null != selection) {
			treeviewer.setSelection(selection);
		}
	}

	private void applyStateTo(TreeItem treeItem, TreeNode parentTreeNode, List<TreeItem> selectionList) {
		String text = treeItem.getText();
		
		TreeNode treeNode = parentTreeNode.mChildren.get(text);
		TreeItem[] items = treeItem.getItems();
		if (null != treeNode) {
			for (TreeItem treeItemChild : items) {
				applyStateTo(treeItemChild, treeNode, selectionList);
			}
			// Children are restored before the parent's own expanded state is set.
			treeItem.setExpanded(treeNode.mExpand);
			if (treeNode.mSelected) {
				selectionList.add(treeItem);
			}
		}
	}

	/*
	 * Interne Datenstruktur
	 */

	private static class TreeNode {
		private String mLabel;

		private boolean mExpand;

		private boolean mSelected;

		private List<TreeNode> mSelectedNodeList;

		private Map<String, TreeNode> mChildren = new HashMap<String, TreeNode>();
	}
}
