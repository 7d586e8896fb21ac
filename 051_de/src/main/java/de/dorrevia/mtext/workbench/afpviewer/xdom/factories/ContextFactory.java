package de.dorrevia.mtext.workbench.afpviewer.xdom.factories;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Factory interface for classes that build a context object from a structured field node.
 *
 * @param <T> The type of the context
 */
public interface ContextFactory<T>
{
	/**
	 * Build the context object from the structured field node.
	 *
	 * @param node The structured field node.
	 * @return The context object.
	 *
	 * @throws IOException If an I/O error occurs.
	 */
	T build(AFPLeafNode node) throws IOException;

	/**
	 * Utility methods to find nodes with a given ID.
	 */
	class NodeFinder
	{
		/**
		 * Holds only static helpers and cannot be instantiated.
		 */
		private NodeFinder()
		{
		}

		/**
		 * Find all nodes of a given type id.
		 *
		 * @param parent The parent node to search for children.
		 * @param typeID The type id to look for.
		 * @return The list of nodes or an empty list if parent has no
		 * structured field of the given type id.
		 */
		public static List<AFPNode> getAllNodesWithID(AFPNode parent, int typeID)
		{
			// A new list is built on each call, so callers can change it without affecting the
			// node's children.
			List<AFPNode> list = new ArrayList<AFPNode>();
			// A null parent or a leaf parent has no children. Such a parent gives an empty list,
			// never null.
			if (!(parent instanceof AFPObjectNode)) {
				return list;
			}
			AFPObjectNode obj = (AFPObjectNode) parent;
			List<AFPNode> children = obj.getChildren();
			// Only direct children are searched, in their stored order. Grandchildren are never
			// visited.
			for (AFPNode child : children) {
				if (child.getTypeID() == typeID) {
					list.add(child);
				}
			}
			return list;
		}

		/**
		 * Find all leaf nodes of a given type id.
		 *
		 * @param parent The parent node to search for children.
		 * @param typeID The type id to look for.
		 * @return The list of nodes or an empty list if parent has no
		 * structured field of the given type id.
		 */
		public static List<AFPLeafNode> getAllLeafNodesWithID(AFPNode parent, int typeID)
		{
			List<AFPLeafNode> list = new ArrayList<AFPLeafNode>();
			if (!(parent instanceof AFPObjectNode)) {
				return list;
			}
			AFPObjectNode obj = (AFPObjectNode) parent;
			List<AFPNode> children = obj.getChildren();
			for (AFPNode node : children) {
				// A child whose ID matches but which is not a leaf node is skipped.
				if (node instanceof AFPLeafNode) {
					AFPLeafNode child = (AFPLeafNode) node;
					if (child.getTypeID() == typeID) {
						list.add(child);
					}
				}
			}
			return list;
		}

		/**
		 * Find the first child node of the given parent with the given ID.
		 *
		 * @param parent The parent node.
		 * @param typeID The type ID to search for.
		 * @param cls The required sub class; or {@link AFPLeafNode} to search
		 * for the first leaf node.
		 * @return The child node or null if none is found.
		 */
		public static <T extends AFPNode> AFPNode getFirstNodeWithID(AFPNode parent, int typeID, Class<T> cls)
		{
			// A null parent or a non-object parent returns null instead of throwing.
			if (!(parent instanceof AFPObjectNode)) {
				return null;
			}
			AFPObjectNode obj = (AFPObjectNode)parent;
			List<AFPNode> children = obj.getChildren();
			for (AFPNode child: children) {
				// Both tests must pass. A child with the right ID but of another class does not
				// stop the search.
				if (child.getTypeID() == typeID && cls.isInstance(child)) {
					return child;
				}
			}
			return null;
		}

		/**
		 * Find the first child leaf node of the given parent with a given ID.
		 *
		 * @param parent The parent node.
		 * @param typeID The type ID to search for.
		 * @return The child node or null if none is found.
		 */
		public static AFPLeafNode getFirstLeafNodeWithID(AFPNode parent, int typeID)
		{
			// Like getFirstNodeWithID with AFPLeafNode as the class: the first leaf child with the
			// ID, or null.
			if (!(parent instanceof AFPObjectNode)) {
				return null;
			}
			AFPObjectNode obj = (AFPObjectNode) parent;
			List<AFPNode> children = obj.getChildren();
			for (AFPNode node : children) {
				if (node instanceof AFPLeafNode) {
					AFPLeafNode child = (AFPLeafNode) node;
					if (child.getTypeID() == typeID) {
						return child;
					}
				}
			}
			return null;
		}
	}
}
