package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*
 * A path from the data container of a DataInstance down to a data node, made
 * of the node definitions and their instance indices.
 */
public class DataNodePath<T extends DataNodeParent> {
	/**
	 * Position of the owning DataInstance relative to a root element; resolve() starts from here,
	 * so the path only holds for trees laid out like the one it was created from.
	 */
	private TreePosition mOwnerTreePosition;
	/**
	 * Ordered from the container's direct child down to the target node, because create() prepends
	 * each step while climbing.
	 */
	private LinkedList<DataItem> mPathList;

	/**
	 * One step of the path: the node definition plus the node's index among its parent's children
	 * of that definition.
	 */
	public static class DataItem {
		private AbstractDataNodeDef mDefinition;
		private String mName;
		// -1 marks an absent node:
		private int mIndex;
		// indicates if it's an absent node:
		private boolean mIsAbsent;

		public DataItem(AbstractDataNodeDef definition, int index) {
			mDefinition = definition;
			mName = definition.getName();
			mIndex = index;
			// Any index of -1 makes the item absent, including a present node that was not found
			// among its parent's children.
			mIsAbsent = index == -1;
		}

		@Override
		public String toString() {
			return "DataNodePathItem (" + mDefinition.getName() + ", index: "
					+ mIndex + ")";
		}

		public String getName() {
			return mName;
		}

		public int getIndex() {
			return mIndex;
		}

		public boolean isAbsent() {
			return mIsAbsent;
		}
	}

	/*
	 * DataNodePath is related to each DataInstance and its root node only.
	 */
	public static <T extends DataNodeParent> DataNodePath<T> create(T node) {
		LinkedList<DataItem> pathList = new LinkedList<>();
		DataNodeParent current = node;

		// Climbs until the parent is no longer a data node; a DataContainer passed in directly
		// yields an empty path whose resolve() returns the container itself.
		while (current instanceof DataNode) {
			// References are replaced by their targets first, so the path records the target's
			// ancestry and index, not the reference's.
			while (current instanceof DataNodeRef)
				current = ((DataNodeRef) current).getResolvedReference();

			// We now have at least a data node:
			DataNode currentNode = (DataNode) current;
			AbstractDataNodeDef currentNodeDefinition = currentNode
					.getDefinition();
			DataNodeParent parent = currentNode.getParent();
			int instanceIndex;

			boolean isAbsent = currentNode.isAbsent();
			if (isAbsent) {
				instanceIndex = -1;
			} else {
				List<DataNode> childrenByDef = parent
						.getChildrenByDef(currentNodeDefinition);
				// Yields -1 if the node is not in the list; the DataItem then treats this step as
				// absent.
				instanceIndex = childrenByDef.indexOf(currentNode);
				// we cannot give up here in case of -1, because we might find
				// it among the absent list instead
			}

			DataItem item = new DataItem(currentNodeDefinition, instanceIndex);
			// Prepended because the walk goes upward, so the list ends up root-first.
			pathList.addFirst(item);
			current = parent;
		}

		// if we now reach a container, we have the data container and root of
		// the path, and the owning part then; and that part must be
		// instantiated, in a sense that we can obtain the position of that part
		if (current instanceof DataContainer) {
			DataContainer container = (DataContainer) current;
			DataContainer.Host host = container.getHost();
			// Only a container hosted by a DataInstance gives a path; any other host, or a top
			// that is not a container, returns null.
			if (host instanceof DataInstance) {
				DataInstance instance = (DataInstance) host;

				TreePosition treePosition = new TreePosition(
						instance.getPositionElement());
				DataNodePath<?> path = new DataNodePath<>();
				path.mOwnerTreePosition = treePosition;
				path.mPathList = pathList;
				return (DataNodePath<T>) path;
			}
		}

		// if anything goes wrong during assembly of the path, we cannot create
		// a valid DataNodePath instance, null
		return null;
	}

	/*
	 * DataNodePath is related to each DataInstance and its root node only.
	 */
	public T resolve(Element pathRoot) {
		// The position must resolve to an AbstractPartInstance, otherwise the cast throws
		// ClassCastException.
		Element resolvedElement = mOwnerTreePosition.resolve(pathRoot);
		AbstractPartInstance instance = (AbstractPartInstance) resolvedElement;
		DataContainer dataContainer = instance.getDataContainer();
		DataNodeParent parent = dataContainer;

		for (DataItem dataItem : mPathList) {
			DataNode node = null;
			// For an absent step, use the parent's stored absent node, then the first child of
			// that definition, and only then create a new absent node.
			if (dataItem.mIsAbsent) {
				node = parent.getAbsent(dataItem.mDefinition);
				if (node == null) {
					List<DataNode> childrenByDef = parent
							.getChildrenByDef(dataItem.mDefinition);
					if (!childrenByDef.isEmpty())
						node = childrenByDef.get(0);
				}
				// still no node?
				if (node == null)
					node = DataNode.createAbsent(parent, dataItem.mDefinition);
			} else {
				List<DataNode> childrenByDef = parent
						.getChildrenByDef(dataItem.mDefinition);
				// Throws IndexOutOfBoundsException if the parent now has fewer children of this
				// definition than when the path was created.
				node = childrenByDef.get(dataItem.mIndex);
			}

			parent = node;
		}

		// The final one is a regular data node, in contrast to the root
		return (T) parent;
	}

	/**
	 * Converts this tree path into a list of strings that describe the path
	 * segments.
	 */
	public String[] getSegments() {
		// Only definition names are kept, so paths to different instances of the same definition
		// give equal segments.
		List<String> result = new ArrayList<String>(mPathList.size());
		for (Iterator<DataItem> it = mPathList.iterator(); it.hasNext();) {
			DataItem dataItem = (DataItem) it.next();
			result.add(dataItem.getName());
		}

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Joins the given path segments into a dot-concatenated string.
	 */
	public static String toStringPath(String[] nodeSegments) {
		// Example: {"a", "b", "c"} gives "a.b.c"; an empty array gives "".
		StringBuffer sb = new StringBuffer();
		for (String name : nodeSegments) {
			if (sb.length() > 0)
				sb.append('.');
			sb.append(name);
		}

		return sb.toString();
	}

	/**
	 * Converts this tree path into a dot-concatenated string.
	 */
	public String toStringPath() {
		String[] names = getSegments();
		return toStringPath(names);
	}
}
