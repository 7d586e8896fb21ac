package de.dorrevia.mtext.workbench.common.views;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Display;

/**
 * Provides functionality that can be used to lazily build the model the tree
 * viewer will display; e.g. the model can be used for a tree viewer filled by
 * reading in data from a data stream. This way the viewer is built in the
 * background while new items are added to the model. From this model the viewer
 * pane displays the model (asynchronous).
 * 
 */
public abstract class AbstractTreeContentProvider implements IStructuredContentProvider, ITreeContentProvider {

	private static final Object[] EMPTY_ARRAY = new Object[0];
	/**
	 * Children per parent, in the order createChildrenSet gives. A parent with no set has no
	 * children.
	 */
	private final HashMap<Object, Set> mChildrenMap = new HashMap<Object, Set>();
	/**
	 * Reverse link from a child to the parent it was last inserted under.
	 */
	private final HashMap mParentMap = new HashMap();
	private final AbstractTreeViewer mTreeViewer;
	/**
	 * Nesting depth of beginUpdate/endUpdate. While it is nonzero, viewer calls are held back, and
	 * one full refresh runs when it returns to zero.
	 */
	private int mUpdating;

	/**
	 * 
	 * @param treeViewer
	 *            a value of type AbstractTreeViewer
	 */
	public AbstractTreeContentProvider(AbstractTreeViewer treeViewer) {
		mTreeViewer = treeViewer;
	}

	/**
	 * 
	 * @param inputElement
	 *            a value of type Object
	 * @return Object[]
	 */
	public Object[] getElements(Object inputElement) {
		// The roots are the children stored under the input element, so resolveParent must return
		// the input for top-level elements.
		return getChildren(inputElement);
	}

	public synchronized void dispose() {
		mChildrenMap.clear();
		mParentMap.clear();
	}

	/**
	 * 
	 * @param parentElement
	 *            a value of type Object
	 * @return Object[]
	 */
	public synchronized Object[] getChildren(Object parentElement) {
		final Set children = mChildrenMap.get(parentElement);

		if (children == null) {
			return EMPTY_ARRAY;
		}

		// Returns a new array, so the viewer can walk it while the model keeps changing.
		return children.toArray();
	}

	/**
	 * 
	 * @param parentElement
	 *            a value of type Object
	 * @return a value of type Set
	 */
	public synchronized Set getChildrenSet(Object parentElement) {
		// Returns the live set, or null when there are no children.
		return mChildrenMap.get(parentElement);
	}

	/**
	 * 
	 * @param element
	 *            a value of type Object
	 * @return a value of type boolean
	 */
	public synchronized boolean hasChildren(Object element) {
		final Set children = mChildrenMap.get(element);

		if (children == null) {
			return false;
		}

		return !children.isEmpty();
	}

	/**
	 * 
	 * @param element
	 *            a value of type Object
	 * @return Object
	 */
	public synchronized Object getParent(Object element) {
		return mParentMap.get(element);
	}

	/**
	 * 
	 * @param parent
	 *            a value of type Object
	 * @param child
	 *            a value of type Object
	 * @return a value of type boolean
	 */
	protected synchronized boolean insertChild(Object parent, Object child) {
		Set children = mChildrenMap.get(parent);

		if (children == null) {
			children = createChildrenSet();
			mChildrenMap.put(parent, children);
		}

		// The parent link is recorded even when the child is already present.
		mParentMap.put(child, parent);

		// False means this link already existed, which makes insert stop walking upward.
		return children.add(child);
	}

	/**
	 * Override to change the child order; the default keeps insertion order.
	 */
	protected Set createChildrenSet() {
		return new LinkedHashSet();
	}

	/**
	 * @param element
	 *            a value of type Object
	 */
	private synchronized void removeFromSiblings(Object element, Object parent) {
		final Set siblings = mChildrenMap.get(parent);

		if (siblings != null) {
			siblings.remove(element);
		}

		mParentMap.remove(element);
	}

	/**
	 * @param element
	 *            a value of type Object
	 */
	public synchronized void remove(Object element) {
		// An element that still has children stays in the model and is only refreshed. A childless
		// one is unlinked, and then its parent is checked the same way, so empty ancestors are
		// pruned up the chain.
		if (hasChildren(element)) {
			if (!isUpdating() && mTreeViewer != null) {
				final Object elementRefresh = element;

				// Viewer calls are posted to the display thread because remove may run on another
				// thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (mTreeViewer != null && !mTreeViewer.getControl().isDisposed()) {
							mTreeViewer.refresh(elementRefresh);
						}
					}
				});
			}
		} else {
			mChildrenMap.remove(element);

			final Object parent = getParent(element);

			if (parent != null) {
				removeFromSiblings(element, parent);
				remove(parent);
			} else {
				refreshViewer();
			}
		}
	}

	/**
	 * @param element
	 *            a value of type Object
	 */
	public void insert(Object element) {
		// Walks up from the element, linking each child to its parent until a link already exists
		// or resolveParent returns null. Example: for C under B under A, with B already under A,
		// this links B to C and then stops at A to B.
		Object parent = resolveParent(element);
		Object child = element;

		while (parent != null) {
			final boolean added = insertChild(parent, child);

			if (!isUpdating()) {
				final Object parentRefresh = parent;
				final Object childRefresh = child;

				// Posted before the added check, so the viewer add is also queued for the link
				// that already existed.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						addToModel(parentRefresh, childRefresh);
					}
				});
			}

			if (!added) {
				return;
			}

			child = parent;
			parent = resolveParent(child);
		}
	}

	public synchronized void clear() {
		mParentMap.clear();
		mChildrenMap.clear();

		if (!isUpdating()) {
			refreshViewer();
		}
	}

	public void refreshViewer() {
		if (!isUpdating()) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// The runnable runs later, and by then the control may be disposed.
					if (mTreeViewer != null && !mTreeViewer.getControl().isDisposed()) {
						mTreeViewer.refresh();
					}
				}
			});
		}
	}

	public void beginUpdate() {
		// Calls must be balanced with endUpdate; an extra endUpdate leaves the count nonzero and
		// keeps suppressing updates.
		mUpdating++;
	}

	public void endUpdate() {
		mUpdating--;

		if (mUpdating == 0) {
			refreshViewer();
		}
	}

	public boolean isUpdating() {
		if (mUpdating != 0) {
			return true;
		}

		return false;
	}

	/**
	 * @param child
	 *            a value of type Object
	 * @return a value of type Object
	 */
	protected abstract Object resolveParent(Object child);

	/**
	 * @param parent
	 *            a value of type Object
	 * @param child
	 *            a value of type Object
	 */
	protected void addToModel(Object parent, Object child) {
		// Runs on the display thread from insert's runnable.
		if (mTreeViewer != null && !mTreeViewer.getControl().isDisposed()) {
			mTreeViewer.add(parent, child);
		}
	}

	public AbstractTreeViewer getTreeViewer() {
		return mTreeViewer;
	}

}
