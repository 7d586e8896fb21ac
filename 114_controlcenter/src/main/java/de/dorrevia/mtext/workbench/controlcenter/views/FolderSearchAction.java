package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.dialog.SearchDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * The action used for searching within the folder tree.
 */
public class FolderSearchAction extends Action {
	/**
	 * The index of favorites tree in the folder view.
	 */
	private static final int FAVORITES_TREE_INDEX = 3;

	private final TreeViewer mTreeViewer;

	public FolderSearchAction(TreeViewer treeViewer) {
		mTreeViewer = treeViewer;
		// Binding to the standard Find/Replace command lets its key binding open this search.
		setActionDefinitionId("org.eclipse.ui.edit.findReplace"); //$NON-NLS-1$
	}

	@Override
	public void run() {
		Dialog searchFolderDialog = new SearchDialog(Display.getCurrent().getActiveShell(),
				Messages.getString("SearchDialog.FolderSearchDialogTitle"), //$NON-NLS-1$
				Messages.getString("SearchDialog.FolderSearchDialogMessage")) { //$NON-NLS-1$

			@Override
			public void performSearch(String toSearch, boolean forward, boolean caseSensitive,
					boolean wrap) {

				FolderSearchRunnable runnable = new FolderSearchRunnable(toSearch, mTreeViewer,
						forward, caseSensitive, wrap);

				try {
					// With fork false the runnable runs on the UI thread, which its direct widget
					// access needs. Cancelable true shows a cancel button.
					PlatformUI.getWorkbench().getProgressService().run(false, true, runnable);
				} catch (InvocationTargetException e) {
					ControlCenterPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
				} catch (InterruptedException e) {
					ControlCenterPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
				}

				// After an error or interruption the result stays null and is reported as not
				// found.
				TreeItem mResult = runnable.getResult();
				boolean wrapPass = runnable.getWrapPass();
				if (mResult != null) {
					mTreeViewer.getTree().setSelection(mResult);
					// A wrap pass means the match was found only after passing the end (forward)
					// or beginning (backward) of the tree.
					if (wrapPass) {
						setStatusMessage(forward ? Messages
								.getString("SearchDialog.TreeEndReached") : Messages //$NON-NLS-1$
								.getString("SearchDialog.TreeBeginReached")); //$NON-NLS-1$
					} else {
						setStatusMessage(""); //$NON-NLS-1$
					}
				} else {
					setStatusMessage(Messages
							.getString("SearchDialog.FolderNotFound")); //$NON-NLS-1$
				}
			}
		};
		searchFolderDialog.open();
	}

	/**
	 * Runnable for searching the folder tree.
	 */
	private class FolderSearchRunnable implements IRunnableWithProgress {
		private String mSearch;
		private TreeViewer mViewer;
		private TreeItem mResult;
		private TreeItem mRootItem;
		private boolean mCaseSensitive;
		private boolean mWrap;
		private boolean mForward;
		private boolean mWrapPass;

		public FolderSearchRunnable(String toSearch, TreeViewer treeViewer, boolean forward,
				boolean caseSensitive, boolean wrap) {
			mSearch = toSearch;
			mForward = forward;
			mViewer = treeViewer;
			mCaseSensitive = caseSensitive;
			mWrap = wrap;
		}

		public TreeItem getResult() {
			return mResult;
		}

		public boolean getWrapPass() {
			return mWrapPass;
		}

		public void run(IProgressMonitor monitor) {
			monitor.beginTask(Messages.format("FolderSearchAction.Searching", mSearch), 100); //$NON-NLS-1$
			TreeItem searchStart;

			TreeItem[] selectedItems = mViewer.getTree().getSelection();
			// Forward searches continue after the last selected item, backward searches before the
			// first.
			if (selectedItems.length > 0) {
				searchStart = mForward ? selectedItems[selectedItems.length - 1]
						: selectedItems[0];
			} else {
				// if there is no selection:
				// take favorites tree as starting point
				searchStart = mViewer.getTree().getItem(FAVORITES_TREE_INDEX);
			}

			// The search stays within the top-level subtree holding the start item. Wrapping
			// returns to that subtree's root.
			mRootItem = getRootItem(searchStart);
			// The search text is lower-cased once. Item texts are lower-cased per item, so
			// case-insensitive matching uses the default locale.
			mResult = findFolderName(mCaseSensitive ? mSearch
					: mSearch.toLowerCase(), searchStart, mForward, mCaseSensitive, mWrap, monitor);
			monitor.done();

		}

		private TreeItem getRootItem(TreeItem treeItem) {
			TreeItem mRootItem = treeItem;
			while (mRootItem.getParentItem() != null) {
				mRootItem = mRootItem.getParentItem();
			}
			return mRootItem;
		}

		/**
		 * Finds the next folder after the given start item whose name contains
		 * the given text, walking the tree item by item.
		 * 
		 * @param folderName
		 *            the text to be found in the folder name
		 */
		private TreeItem findFolderName(String folderName, TreeItem searchStart, boolean forward,
				boolean caseSensitive, boolean wrap, IProgressMonitor monitor) {

			TreeItem item = searchStart;
			// The loop visits one item per pass until a match or null.
			while (true) {
				// Dispatching one event per item keeps the dialog responsive. Cancel is only checked
				// when an event was actually dispatched.
				if (Display.getCurrent().readAndDispatch() && monitor.isCanceled()) {
					return null;
				}
				// One unit of 100 per visited item, so the bar is full after 100 items.
				monitor.worked(1);

				item = forward ? getNextItem(item, wrap) : getPreviousItem(item, wrap);

				if (item == null) {
					return null;
				}
				String currentText = caseSensitive ? item.getText() : item.getText().toLowerCase();

				if (currentText.contains(folderName)) {
					return item;
				}
			}
		}

		/**
		 * Returns the next item after the given one considering the tree
		 * structure, containing the item's children, the siblings of the parent
		 * (the item's siblings would be searched by this) and so on.
		 */
		private TreeItem getNextItem(TreeItem item, boolean wrap) {
			// Pre-order walk: first child, otherwise the next sibling of the item or of its
			// nearest ancestor that has one.
			if (item.getItemCount() > 0) {
				return item.getItem(0);
			}
			return findNextParentSibling(item, wrap);
		}

		/**
		 * Returns the next parent's sibling of the given item. This is done by
		 * taking the direct children of the parent of item and selecting the
		 * item of the next index.
		 */
		private TreeItem findNextParentSibling(TreeItem item, boolean wrap) {
			TreeItem parent = item.getParentItem();
			// Reaching the root ends a pass. With wrap, the first time continues at the root
			// itself so it is checked too. The second time returns null, so each search wraps at
			// most once.
			if (parent == null || item.equals(mRootItem)) {
				if (wrap && !mWrapPass) {
					mWrapPass = true;
					return mRootItem;
				} else {
					return null;
				}
			}
			List<TreeItem> itemList = Arrays.asList(parent.getItems());
			int index = itemList.indexOf(item);
			if (index > -1 && itemList.size() > index + 1) {
				return itemList.get(index + 1);
			}
			return findNextParentSibling(parent, wrap);
		}

		private TreeItem getPreviousItem(TreeItem item, boolean wrap) {
			TreeItem parent = item.getParentItem();
			if (parent == null || item.equals(mRootItem)) {
				if (wrap && !mWrapPass) {
					mWrapPass = true;
					// Backward wrap restarts at the deepest last descendant of the root, or at the
					// root itself if it has no children.
					return findLastLeaf(mRootItem);
				} else {
					return null;
				}
			}
			List<TreeItem> itemList = Arrays.asList(parent.getItems());
			int index = itemList.indexOf(item);
			if (index > 0) {
				TreeItem nextItem = itemList.get(index - 1);
				return findLastLeaf(nextItem);
			}
			// For a first child, the previous item in reverse pre-order is its parent.
			return parent;
		}

		/**
		 * Descends through last children to the item shown last in that subtree.
		 */
		private TreeItem findLastLeaf(TreeItem item) {
			while (item.getItemCount() > 0) {
				item = item.getItem(item.getItemCount() - 1);
			}
			return item;
		}
	}
}
