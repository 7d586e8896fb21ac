package de.dorrevia.mtext.tonic.workbench.core.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implementation of a tree path within any type which is a model. This
 * path is not quiet the path of the business data but refers to the path
 * in the model for one element.
 * 
 */
public class ModelTreePath {
	/** List of nodes */
	private final Node mPath[];

	/** Creates a path snapshot for an empty model */
	public ModelTreePath() {
		this(new Node[0]);
	}

	/**
	 * Creates a path snapshot of the given model
	 * @param path The path to use. Can be empty array
	 */
	public ModelTreePath(Node[] path) {
		mPath = path;
	}

	/**
	 * Creates a snapshot of the path leading to the given model
	 * 
	 * @param node The model node which should be snapshot
	 */
	public ModelTreePath(BasicModel node) {
		// The whole tree is walked for every snapshot. The root has no Node entry, so the root
		// itself, or a node not found in the tree, gives an empty path.
		BasicModel root = node.getRoot();
		HashMap<BasicModel,BasicModel> parents = new HashMap<BasicModel, BasicModel>();
		HashMap<BasicModel,Node> nodes = new HashMap<BasicModel, Node>();
		buildParentMap(root, parents, nodes);
		ArrayList<Node> path = new ArrayList<ModelTreePath.Node>();
		for(BasicModel leaf = node; leaf != null; leaf = parents.get(leaf)) {
			Node n = nodes.get(leaf);
			if(n != null) {
				// Inserting at the front makes the path root-first.
				path.add(0, n);
			}
		}
		mPath = path.toArray(new Node[path.size()]);
	}

	/**
	 * @param root The root which should work as start of the path search
	 * @return The leaf node defined by the path
	 */
	public BasicModel resolve(BasicModel root) {
		BasicModel result = root;
		for(Node node: mPath) {
			// The path stores indices, not nodes. Resolving against a tree whose shape has changed
			// can return a different node or throw IndexOutOfBoundsException. An empty path
			// returns the root.
			List<BasicModel> kids = result.get(node.mProperty);
			result = kids.get(node.mIndex);
		}
		return result;
	}

	/**
	 * @param root The root which should work as start of the path search
	 * @return The parent node of the leaf node defined by the path
	 */
	public BasicModel resolveParent(BasicModel root) {
		if(mPath.length == 0) {
			return null;
		}
		BasicModel result = root;
		// Stops one step before the leaf, so a one-element path returns the root.
		for(int i = 0; i < mPath.length - 1; i++) {
			Node node = mPath[i];
			List<BasicModel> kids = result.get(node.mProperty);
			result = kids.get(node.mIndex);
		}
		return result;
	}

	/**
	 * @return The index of the leaf element or -1 if unknown
	 */
	public int getLeafIndex() {
		if(mPath.length == 0) {
			return -1;
		}
		return mPath[mPath.length - 1].mIndex;
	}

	/**
	 * Builds a parent map for a snapshot
	 * 
	 * @param root The root node to map
	 * @param parents Empty map with parent references
	 * @param nodes Empty map with path-nodes
	 */
	private static void buildParentMap(BasicModel root, HashMap<BasicModel, BasicModel> parents, HashMap<BasicModel, Node> nodes) {
		for (Property<List<BasicModel>> property: root.getChildrenPropertyNames()) {
			List<BasicModel> kids = root.get(property);
			// Every children property must hold a list. A node without one makes this throw a
			// NullPointerException.
			for (int index = 0; index < kids.size(); index++) {
				BasicModel child = kids.get(index);
				parents.put(child, root);
				nodes.put(child, new Node(property, index));
				buildParentMap(child, parents, nodes);
			}
		}
	}

	/**
	 * Immutable helper class for the path snapshot building where
	 * the node is marked with the property
	 */
	public static class Node {
		private final Property<List<BasicModel>> mProperty;
		private final int mIndex;

		Node(Property<List<BasicModel>> property, int index) {
			mProperty = property;
			mIndex = index;
		}
	}
}
