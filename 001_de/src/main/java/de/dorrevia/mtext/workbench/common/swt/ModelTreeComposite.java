/*
 * Shows workspace model files in a lazily filled tree inside a form-toolkit composite, with a
 * warning label for files that no longer exist. The constructor builds a virtual tree viewer, asks
 * the subclass for its lazy content provider, and wires double-click to open the selected file in
 * its default editor. ModelsContentProvider takes a List input as the top level and loads each
 * IFile's children once through loadModels, caching them and recording parents as the viewer asks
 * for items. The label provider paints missing files red and reveals the label, and setInput hides
 * it again.
 */
package de.dorrevia.mtext.workbench.common.swt;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public abstract class ModelTreeComposite extends Composite {

	private FormToolkit mFormToolkit;

	private TreeViewer mModelTreeViewer;

	private Action mDoubleClickAction;

	private Label mModelMissingLabel;
	
	/**
	 * initialize runs inside this constructor, so a subclass's createContentProvider is called
	 * before that subclass's own field initializers have run.
	 */
	public ModelTreeComposite(Composite parent, int style, FormToolkit formToolkit) {
		super(parent, style);
		mFormToolkit = formToolkit;
		initialize();
	}
	
	private void initialize() {
		GridLayout gridLayout = new GridLayout();
		SWTUtils.resetMarginsGridLayout(gridLayout);
		setLayout(gridLayout);

		GridData layoutData = new GridData(GridData.FILL_BOTH);
		// Keeps at least 100 pixels of height for the tree area even when the parent layout is
		// tight.
		layoutData.minimumHeight = 100;
		setLayoutData(layoutData);

		// SWT.VIRTUAL makes the tree create items only on demand, which is what the
		// ILazyTreeContentProvider set below relies on.
		Tree modelTree = mFormToolkit.createTree(this, SWT.VIRTUAL);
		modelTree.setLayoutData(new GridData(GridData.FILL_BOTH));
		mModelTreeViewer = createTreeViewer(modelTree);
		
		mModelTreeViewer.setContentProvider(createContentProvider());

		mDoubleClickAction = new ModelDoubleClickAction(mModelTreeViewer);
		hookDoubleClickAction(mModelTreeViewer, mDoubleClickAction);

		// The label starts hidden. Only getForeground below shows it, and setInput hides it
		// again before a new input is set.
		mModelMissingLabel = mFormToolkit.createLabel(this, Messages.getString("ModelDesignerEditor.Overview.ModelDependenciesModelMissing"));
		mModelMissingLabel.setVisible(false);
	}
	


	private TreeViewer createTreeViewer(Tree modelTree) {
		TreeViewer result = new TreeViewer(modelTree) {

			// Replaces the viewer's default input handling: it drops all items, stores the new
			// root as the tree's data and rebuilds from it. Redraw is off during the rebuild, and
			// the finally block turns it back on even if the rebuild throws.
			@Override
			protected void inputChanged(Object input, Object oldInput) {
				Control tree = getControl();
				tree.setRedraw(false);
				try {
					removeAll(tree);
					tree.setData(getRoot());

					internalInitializeTree(tree);
				} finally {
					tree.setRedraw(true);
				}
			}
		};
		// With hash lookup the viewer finds items by the element's equals and hashCode, which
		// replace and setChildCount in the content provider use to locate items.
		result.setUseHashlookup(true);
		result.setLabelProvider(new WorkbenchLabelProvider() {
			@Override
			protected String decorateText(String input, Object element) {
				// Files are labelled by path instead of the workbench name. An existing file shows
				// its full workspace path, such as /proj/models/a.xml. A missing one shows only
				// its project-relative path, such as models/a.xml.
				if (element instanceof IFile) {

					IFile file = (IFile) element;
					String labelText;
					if (file.exists()) {
						labelText = file.getFullPath().toString();
					} else {
						labelText = file.getProjectRelativePath().toString();
					}

					return labelText;

				}
				return super.decorateText(input, element);
			}

			@Override
			public Color getForeground(Object element) {
				// Because the tree is virtual, this runs only for items that have been
				// materialized, so the label appears only once a missing file's item is actually
				// labelled.
				if (element instanceof IFile) {
					IFile file = (IFile) element;
					if (!file.exists()) {
						mModelMissingLabel.setVisible(true);
						return Display.getDefault().getSystemColor(SWT.COLOR_RED);
					}
				}
				return super.getForeground(element);
			}
		});
		return result;
	}
	
	private void hookDoubleClickAction(TreeViewer treeViewer, Action modelDoubleClickAction) {
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				modelDoubleClickAction.run();
			}
		});
	}	

	/**
	 * Called once from the constructor. The returned provider receives the viewer through
	 * inputChanged before any lazy request.
	 */
	public abstract ILazyTreeContentProvider createContentProvider();

	private class ModelDoubleClickAction extends Action {
		TreeViewer mTreeViewer;

		public ModelDoubleClickAction(TreeViewer treeViewer) {
			mTreeViewer = treeViewer;
		}

		/**
		 * An empty selection gives a null first element and nothing opens. With several items
		 * selected, only the first is opened, and only if it is an IFile.
		 */
		public void run() {
			ISelection selection = mTreeViewer.getSelection();
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof IFile) {
				WorkspaceResourceUtils.openFileInDefaultEditor((IFile) obj);
			}
		}
	};

	/**
	 * Caches children per IFile in mChildren so loadModels runs at most once per file for each
	 * input, and fills mParents as items are materialized, which lets getParent answer. Both maps
	 * are cleared on every input change and on dispose.
	 */
	public static abstract class ModelsContentProvider implements ILazyTreeContentProvider {
		private final HashMap<IFile, IFile> mParents = new HashMap<IFile, IFile>();
		private final HashMap<IFile, List<IFile>> mChildren = new HashMap<IFile, List<IFile>>();
		private TreeViewer mViewer;

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			mParents.clear();
			mChildren.clear();
			// Keeps the viewer so later lazy callbacks can push counts and items into it. A viewer
			// that is not a TreeViewer fails this cast.
			mViewer = (TreeViewer) v;
		}

		public void dispose() {
			mParents.clear();
			mChildren.clear();
		}

		/**
		 * Must not return null, since callers take size() of the result. An empty list gives a
		 * leaf. The result is cached, so later changes on disk are not seen until the input
		 * changes.
		 */
		public abstract List<IFile> loadModels(IFile model);

		public Object getParent(Object element) {
			// Returns null for top-level items, whose parent is the List input, and for files not
			// yet materialized under a file parent.
			return mParents.get(element);
		}

		/**
		 * Touches the viewer only when the count really differs, which avoids needless item
		 * refreshes.
		 */
		public void updateChildCount(Object element, int currentChildCount) {
			List<IFile> result = getChildren(element);
			if (result.size() != currentChildCount)
				mViewer.setChildCount(element, result.size());
		}

		@SuppressWarnings("unchecked")
		private List<IFile> getChildren(Object element) {
			// The List input is its own child list, so it forms the top level of the tree.
			if (element instanceof List)
				return (List<IFile>) element;
			if (element instanceof IFile) {
				List<IFile> result = mChildren.get(element);
				if (result == null) {
					result = loadModels((IFile) element);
					mChildren.put((IFile) element, result);
				}
				return result;
			}
			// Any other element, including null, is a leaf.
			return Collections.EMPTY_LIST;
		}

		/**
		 * If the index is past the end of the list, the viewer's count is shrunk to match.
		 * Otherwise the child is placed at that index and its own child count is set at once,
		 * which calls loadModels for that child one level ahead. When a file appears under two
		 * parents, the parent recorded last wins.
		 */
		public void updateElement(Object parent, int index) {
			List<IFile> result = getChildren(parent);
			if (result.size() <= index)
				mViewer.setChildCount(parent, result.size());
			else {
				IFile child = result.get(index);
				if (parent instanceof IFile)
					mParents.put(child, (IFile) parent);
				mViewer.replace(parent, index, child);
				mViewer.setChildCount(child, getChildren(child).size());
			}
		}
	}

	/*
	 * Model - Methode
	 */
	
	/**
	 * Setzt das Eingabemodell der Komponente.
	 * 
	 * Als Eingabemodell wird ueblicherweise ein <code> List </code> Objekt
	 * uebergeben, dessen Elemente in der Komponente dargestellt werden.
	 * 
	 * @param input Eingabemodell der Komponente.
	 */
	public void setInput(Object input) {
		// The list is sorted in place with the lexical comparator before the equality check, so
		// the caller's list is reordered. An equal list then skips the reset: for example, if the
		// previous input was sorted to [a, b], a new [b, a] also sorts to [a, b], equals it, and
		// returns early.
		Object previous = mModelTreeViewer.getInput();
		if (input instanceof List) {
			Collections.sort((List) input, UI.getInstance().getLexicalComparator());
		}
		if ((previous != null) && (previous.equals(input))) {
			return;
		}

		// The label is hidden before the new input is set, so rendering the new items can show it
		// again only if one of them is missing.
		mModelMissingLabel.setVisible(false);
		mModelTreeViewer.setInput(input);
	}
}
