/*
 * Builds the tree of projects, template folders and templates that an application selection panel
 * shows, and holds the selection made in it. createAppListTreeModel reads the folder chosen in an
 * earlier wizard panel through the folder selection provider, asks the server-side provider for
 * that folder's projects, sorts them by name and wraps them in a filtered tree model. The tree
 * root is the project array itself; projects and folders are reduced to a document template root
 * whose children the models walk. The filtered model hides projects and folders without a visible
 * descendant and shows templates only when the filter bit for their resource type is set.
 * setSelectionResult stores the choice and getResult turns it into a panel result.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.common.IDocumentTemplateFolder;
import de.dorrevia.mtext.editor.common.IDocumentTemplateRoot;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.SelectionResult;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.IWizardPanelResultProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class ApplicationSelectionPanelModel {

	protected final IServerSideProvider mServerSideProvider;

	/**
	 * Its result is cast to FolderSelectionPanelResult, so this provider must yield that type or
	 * null.
	 */
	IWizardPanelResultProvider mFolderSelectionProvider = null;
	SelectionResult mSelectionResult = null;

	ApplicationSelectionPanelModel(
		IServerSideProvider provider,
		IWizardPanelResultProvider folderSelectionResult)
	{
		mServerSideProvider = provider;
		mFolderSelectionProvider = folderSelectionResult;

		return;
	}

	public TreeModel createAppListTreeModel(int filter)
	{
		// Starting from an empty array means that a missing panel result, a missing folder or a
		// storage error all yield a tree with an empty root rather than null.
		IProjectInformation[] projects = new IProjectInformation[0];
		FolderName folder = null;
		try {
			FolderSelectionPanelResult result1 =
				(FolderSelectionPanelResult)mFolderSelectionProvider.getResult();
			if (result1 != null) {
				folder = result1.getSelectedFolder();
				if (folder != null)
					projects = mServerSideProvider.getAvailableProjects(folder);
			}
		}
		catch (SeriousStorageException e1) {
			// The error is only reported; the method goes on with the empty array.
			Debug.reportException("Error loading project information.", e1);
		}
		// Sorting in place orders the root's children by project name using the UI's lexical
		// comparator; the comparator is raw, so each element is cast back.
		Comparator stringComparator = UI.getInstance().getLexicalComparator();
		Arrays.sort(projects, new Comparator() {
			public int compare(Object o1, Object o2) {
				IProjectInformation info1 = (IProjectInformation)o1;
				IProjectInformation info2 = (IProjectInformation)o2;
				return stringComparator.compare(info1.getName(), info2.getName());
			}
		});

		// filter is a bit mask built from the SHOW_ constants of AppListTreeModelFiltered.
		return new AppListTreeModelFiltered(projects, filter);
	}

	public SelectionResult getSelectionResult() {
		return mSelectionResult;
	}

	public void setSelectionResult(SelectionResult result) {
		mSelectionResult = result;
		return;
	}

	public ApplicationSelectionPanelResult getResult()
	{
		// Stays null until a selection has been set, so callers can tell that nothing was chosen.
		if (mSelectionResult != null)
			return new ApplicationSelectionPanelResult(mSelectionResult);
		return null;
	}

	/**
	 * Unfiltered tree whose root is the project array; the listener methods keep nothing, so the
	 * model never reports changes and a new one must be built to show new data.
	 */
	public class AppListTreeModelNew
		implements TreeModel
	{
		private IProjectInformation[] mProjects = null;

		public AppListTreeModelNew(IProjectInformation[] projects) {
			mProjects = projects;
			return;
		}

		/**
		 * Each segment is matched against the toString of the current node's children; a segment
		 * with no match is skipped and the next one is searched under the same node, so with path
		 * {"A","x","B"} and no "x", the result is root, A and then B under A.
		 */
		public Object[] findPath(String[] path)
		{
			ArrayList result = new ArrayList();
			Object root = mProjects;

			result.add(root);
			for (int i = 0; i < path.length; ++i) {
				int childCount = getChildCount(root);
				for (int j = 0; j < childCount; ++j) {
					Object child = getChild(root, j);
					if (child.toString().equals(path[i])) {
						root = child;
						result.add(root);
						break;
					}
				}
			}
			return result.toArray();
		}

		/**
		 * Maps a project, folder or root to the template root holding its children, or returns
		 * null, which callers treat as having no children.
		 */
		protected IDocumentTemplateRoot getNormalizedParent(Object parent) {
			IDocumentTemplateRoot root = null;
			if (parent instanceof IProjectInformation)
				root = ((IProjectInformation)parent).getDocumentTemplateRoot();
			else if (parent instanceof IDocumentTemplateFolder)
				root = (IDocumentTemplateFolder)parent;
			else if (parent instanceof IDocumentTemplateRoot)
				root = (IDocumentTemplateRoot)parent;
			else
				return null;
			return root;
		}

		// interface TreeModel

		public void addTreeModelListener(TreeModelListener l) {
			return;
		}

		public Object getChild(Object parent, int index) {

			// The array check has to come first because the root array is not a template root.
			if (parent instanceof IProjectInformation[])
				return ((IProjectInformation[])parent)[index];

			IDocumentTemplateRoot root = getNormalizedParent(parent);
			return root == null ? null : root.getChild(index);
		}

		public int getChildCount(Object parent) {

			if (parent instanceof IProjectInformation[])
				return ((IProjectInformation[])parent).length;

			IDocumentTemplateRoot root = getNormalizedParent(parent);
			return root == null ? 0 : root.getChildrenCount();
		}

		public int getIndexOfChild(Object parent, Object child) {
			if (parent instanceof IProjectInformation[]) {
				IProjectInformation[] projects = (IProjectInformation[])parent;
				for (int i = 0; i < projects.length; ++i) {
					if (child.equals(projects[i]))
						return i;
				}
				return -1;
			}

			IDocumentTemplateRoot root = getNormalizedParent(parent);
			return root == null ? -1 : root.getChildIndex(child);
		}

		public Object getRoot() {
			return mProjects;
		}

		public boolean isLeaf(Object node) {
			// Only templates are leaves, so a project or folder with no children still shows as
			// expandable.
			return (node instanceof IDocumentTemplate);
		}

		public void removeTreeModelListener(TreeModelListener l) {
			return;
		}

		public void valueForPathChanged(TreePath path, Object newValue) {
		}

	} // end: class AppListTreeModelNew

	/**
	 * Tree Model zur Anzeige der Applikationsliste, erweitert AppListTreeModelNew
	 * um die Filter-Logik.
	 */
	public class AppListTreeModelFiltered extends AppListTreeModelNew {

		/**
		 * Bit flags that are combined with OR; SHOW_ALL is -1, so every bit is set and all three
		 * flags turn on.
		 */
		public static final int SHOW_PROJECTS = 1;
		public static final int SHOW_TEMPLATES = 2;
		public static final int SHOW_DATABINDINGS = 4;
		public static final int SHOW_ALL = -1;

		private boolean mShowProjects = false;
		private boolean mShowTemplates = false;
		private boolean mShowDatabindings = false;
		private int mFilter = SHOW_ALL;

		public AppListTreeModelFiltered(
			IProjectInformation[] projects, int filter) {

			super(projects);
			setFilter(filter);

			return;
		}

		public void setFilter(int filter) {
			// With filter 6 (SHOW_TEMPLATES | SHOW_DATABINDINGS), projects without visible
			// templates are hidden and both template kinds are shown.
			mShowProjects = (filter & SHOW_PROJECTS) > 0;
			mShowTemplates = (filter & SHOW_TEMPLATES) > 0;
			mShowDatabindings = (filter & SHOW_DATABINDINGS) > 0;

			mFilter = filter;
			return;
		}

		public int getFilter() {
			return mFilter;
		}

		/**
		 * Returns the index-th visible child by scanning every child and counting index down over
		 * visible ones only. Example: with projects P0 (no visible templates), P1 and P2 and
		 * project display off, index 1 skips P0, decrements at P1 and returns P2.
		 */
		public Object getChild(Object parent, int index) {

			if (parent instanceof IProjectInformation[]) {
				final int maxCount = super.getChildCount(parent);
				for (int i = 0; i < maxCount; ++i) {
					Object item = ((IProjectInformation[])parent)[i];
					int j = getChildCount(item);
					// A project is visible when projects are shown or when it has at least one
					// visible descendant.
					if (mShowProjects || j > 0) {
						if (index <= 0)
							return item;
						--index;
					}
				}
			}

			// For the root array this yields null, so an index past the last visible project ends
			// in the final return null.
			IDocumentTemplateRoot root = getNormalizedParent(parent);
			if (root != null) {
				// The unfiltered count, so every raw child is checked.
				final int maxCount = super.getChildCount(root);
				for (int i = 0; i < maxCount; ++i) {
					Object item = root.getChild(i);
					int j = getChildCount(item);
					// Same visibility rule as getChildCount: visible descendants, or a template
					// whose type is enabled by the filter.
					if (j > 0
					|| (mShowDatabindings && ApplicationSelectionPanelModel.this.isDatabindingTemplate(item))
					|| (mShowTemplates && ApplicationSelectionPanelModel.this.isDocumentTemplate(item))) {
						if (index <= 0)
							return item;
						--index;
					}
				}
				return null;
			}

			return null;
		}

		/**
		 * Counts visible children by recursing through the whole subtree, so its cost grows with
		 * the subtree size; getChild calls it for each sibling it checks.
		 */
		public int getChildCount(Object parent) {
			int count = 0;

			IDocumentTemplateRoot root = getNormalizedParent(parent);
			if (root != null) {
				int len = root.getChildrenCount();
				for (int i = 0; i < len; ++i) {
					Object item = root.getChild(i);
					int tmp;
					if ((mShowDatabindings && ApplicationSelectionPanelModel.this.isDatabindingTemplate(item))
					|| (mShowTemplates && ApplicationSelectionPanelModel.this.isDocumentTemplate(item)))
						++count;
					else {
						tmp = getChildCount(item);
						if (tmp > 0)
							++count;
					}
				}
			}

			// The root array has no template root, so only this block adds to the count for the
			// root.
			if (parent instanceof IProjectInformation[]) {
				int len = ((IProjectInformation[])parent).length;
				for (int i = 0; i < len; ++i) {
					int cnt = getChildCount(((IProjectInformation[])parent)[i]);
					if (mShowProjects || cnt > 0)
						++count;
				}
			}

			return count;
		}

		/**
		 * Counts only visible children, matching getChild and getChildCount.
		 */
		public int getIndexOfChild(Object parent, Object child) {
			// Calls getChild for each position, so the lookup is quadratic in the number of
			// visible children.
			final int count = getChildCount(parent);
			for (int i = 0; i < count; ++i) {
				if (child.equals(getChild(parent, i)))
					return i;
			}
			return -1;
		}

	} // end: class AppListTreeModelFiltered

	//
	// Hilfsmethoden
	//

	protected boolean isDatabindingTemplate(Object template) {
		// Non-template nodes are never treated as data bindings.
		if (template instanceof IDocumentTemplate)
			return (ResourceType.DOCUMENT_DATA_BINDING.equals(((IDocumentTemplate)template).getResourceType()));
		return false;
	}

	protected boolean isDocumentTemplate(Object template) {
		// Non-template nodes are never treated as document templates.
		if (template instanceof IDocumentTemplate)
			return (ResourceType.TEMPLATE.equals(((IDocumentTemplate)template).getResourceType()));
		return false;
	}

}
