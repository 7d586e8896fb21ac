/*
 * Feeds a JFace tree viewer from data nodes: each node's children and parent come from the node
 * itself, and only the children of a root node are reordered by the nested comparator. hasChildren
 * reuses getChildren, so any element that is not a data node is a leaf. No state is kept between
 * calls.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.DataNodeRootObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DataTreeContentProvider implements ITreeContentProvider {
	/**
	 * Ranks nodes by rules tried in order: loop nodes first, the metadata root last, other
	 * metadata after plain nodes, and parameters before the rest. Nodes that tie on all of these
	 * keep their position in the given list.
	 */
	private static class DataTreeComparator implements Comparator<AbstractDataNodeObject> {
		private List<AbstractDataNodeObject> mItems;

		public DataTreeComparator(List<AbstractDataNodeObject> items) {
			mItems = items;
		}

		public int compare(AbstractDataNodeObject o1, AbstractDataNodeObject o2) {
			if (o1.isLoopNode() != o2.isLoopNode()) {
				return o1.isLoopNode() ? -1 : 1;
			}
			else if (o1.isMetadataRoot() != o2.isMetadataRoot()) {
				return o1.isMetadataRoot() ? 1 : -1;
			}
			else if (isMetadata(o1) != isMetadata(o2)) {
				return isMetadata(o1) ? 1 : -1;
			}
			else if (o1.isParam() != o2.isParam()) {
				return o1.isParam() ? -1 : 1;
			}

			int index1 = mItems.indexOf(o1);
			int index2 = mItems.indexOf(o2);
			// Position difference decides the tie, e.g. indices 2 and 5 give -3, so o1 sorts
			// first.
			return index1 - index2;
		}

		private boolean isMetadata(AbstractDataNodeObject object) {
			return object.isMetadata();
		}
	}

	public void dispose() {
		// Nothing to do
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Nothing to do
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof AbstractDataNodeObject) {
			AbstractDataNodeObject parentNodeObject = (AbstractDataNodeObject) parentElement;
			List<AbstractDataNodeObject> children = parentNodeObject.getChildren();

			// Sorting this array leaves the node's own child list in its order.
			AbstractDataNodeObject[] result = children.toArray(new AbstractDataNodeObject[children.size()]);
			if (parentElement instanceof DataNodeRootObject) {
				DataTreeComparator dataTreeComparator = new DataTreeComparator(children);
				Arrays.sort(result, dataTreeComparator);	
			}

			return result;
		}

		// Non-data elements yield null, which hasChildren treats as having no children.
		return null;
	}

	public Object getParent(Object element) {
		if (element instanceof AbstractDataNodeObject) {
			return ((AbstractDataNodeObject) element).getParent();
		}

		return null;
	}

	public boolean hasChildren(Object element) {
		Object[] children = getChildren(element);
		if ((children != null) && (children.length > 0)) {
			return true;
		}

		return false;
	}
}
