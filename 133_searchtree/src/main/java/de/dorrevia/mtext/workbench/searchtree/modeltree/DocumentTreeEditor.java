package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.TranslationDirtyStateListener;
import de.dorrevia.mtext.workbench.searchtree.HelpIds;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;
import de.dorrevia.mtext.workbench.searchtree.editor.ISearchTreeEditorOperations;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;
import org.xml.sax.SAXException;

/**
 * Implementation of the editor for the document tree.
 */
public class DocumentTreeEditor extends EditorPart implements ISearchTreeEditorOperations {
	public static final String EDITOR_EXTENSION = "dst";

	public static final String DOCUMENT_TREE_FILE_NAME = "documenttree";

	/**
	 * Default name of the file for document tree.
	 */
	public static final String DOCUMENT_TREE_FILE = DocumentTreeEditor.DOCUMENT_TREE_FILE_NAME + "."
			+ DocumentTreeEditor.EDITOR_EXTENSION; //$NON-NLS-1$

	private static final String SLASH = "/";

	// The tag for the node in template file with metadata for node
	public static final String NODE_METADATA = "metadata";

	/**
	 * The editor's underlying input file.
	 */
	private IFile mInputFile;

	private IProject mProject;

	/**
	 * If the tree editor was opened by clicking on a selected file, the path of
	 * that file. Use for an initial selection.
	 */
	private String mInitialSelection = null;

	/**
	 * The model of the document tree.
	 */
	private ModelTreeNode mDocument;

	private boolean mIsDirty;

	private IResourceProvider mResourceProvider;

	private Map<IFile, TreeNode> mDirtyListsMap = new HashMap<IFile, TreeNode>();

	private DocumentTreePage mDocumentTreePage;

	private IOperationHistory mHistory;

	private IUndoContext mContext;

	private IDocumentProvider mDocumentProvider;

	private IElementStateListener mElementStateListener;

	private DocumentName mDocumentName;

	/**
	 * Any dirty-state change of a connected translation file refreshes this editor's dirty state.
	 */
	private final TranslationDirtyStateListener mDirtyTranslations = new TranslationDirtyStateListener() {
		@Override
		protected void dirtyStateChanged(IFile element, boolean isDirty) {
			firePropertyChange(PROP_DIRTY);
		}

		@Override
		protected Map<String, InternationalLabel> getTranslatedEntries() {
			return getTranslatedEntriesMap();
		}
	};

	/**
	 * Constructor that creates the element state listener for removed inputs.
	 */
	public DocumentTreeEditor() {
		super();
		mElementStateListener = new IElementStateListener() {
			@Override
			public void elementMoved(Object originalElement, Object movedElement) {
				// Ignore
			}

			@Override
			public void elementDirtyStateChanged(Object element, boolean isDirty) {
				// Ignore
			}

			@Override
			public void elementDeleted(Object element) {
				// Only deletion of the current input matters; the editor closes without saving.
				if (element != null && element.equals(getEditorInput())) {
					close(false);
				}
			}

			@Override
			public void elementContentReplaced(Object element) {
				// Ignore
			}

			@Override
			public void elementContentAboutToBeReplaced(Object element) {
				// Ignore
			}
		};
	}

	/**
	 * Create a new name for the current time in the system.
	 * 
	 * @return new name
	 */
	public static final String getNewName() {
		// The result is always 8 upper-case hex digits; nextInt stays below Integer.MAX_VALUE, so
		// the first digit is 0-7 (e.g. 255 gives "000000FF").
		Random generator = new Random();
		int rand = generator.nextInt(Integer.MAX_VALUE);
		return String.format("%08X", Integer.valueOf(rand));
	}

	/** {@inheritDoc} */
	@Override
	public void createPartControl(Composite parent) {
		// The model and the operation history are set up before the page is built from this
		// editor.
		loadEditorInput();

		createUndoRedoActionsSupport();

		mDocumentTreePage = new DocumentTreePage(parent, this);

		HelpIds.setHelpContextId(mDocumentTreePage, "ID_SearchTreeDialog");
	}

	/** {@inheritDoc} */
	@Override
	public IOperationHistory getOperationHistory() {
		return mHistory;
	}

	/**
	 * Get initial selection (may be null if editor has just been selected).
	 * 
	 * @return path name
	 */
	public String getInitialSelection() {
		return mInitialSelection;
	}

	/**
	 * Set an initial selection (to be activated later).
	 * 
	 * @param selection
	 *            path name
	 */
	@Override
	public void setSelection(String selection) {
		// Valid only after createPartControl, which creates the page.
		mDocumentTreePage.setInitialSelection(selection);
	}

	/**
	 * @return Returns the document tree.
	 */
	public ModelTreeNode getDocument() {
		return mDocument;
	}

	/**
	 * @return the project
	 */
	@Override
	public IProject getProject() {
		return mProject;
	}

	/**
	 * @return Returns the inputFile.
	 */
	public IFile getInputFile() {
		return mInputFile;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isFullTreeFile(IFile inputFile) {
		// Compares only the file name, ignoring case and folder, against "documenttree.dst".
		String name = inputFile.getName();
		return DocumentTreeEditor.DOCUMENT_TREE_FILE.equalsIgnoreCase(name);
	}

	/**
	 * Load the input to the current editor.
	 */
	private void loadEditorInput() {
		// Assumes a FileEditorInput.
		FileEditorInput input = (FileEditorInput) getEditorInput();
		mInputFile = input.getFile();
		mProject = mInputFile.getProject();

		mResourceProvider = CommonPlugin.getWorkbenchResourceProvider();
		mDocument = loadDOMDocument(mInputFile);
	}

	/**
	 * Refresh the DOM document from disk.
	 * 
	 * @throws CoreException
	 *             refresh failed
	 */
	public void refreshInputDocument() throws CoreException {
		// DEPTH_ZERO refreshes only this file, so the reload sees changes made outside the
		// workspace.
		mInputFile.refreshLocal(IResource.DEPTH_ZERO, null);
		mDocument = loadDOMDocument(mInputFile);
	}

	/**
	 * Load XML document from file - in error case null is returned.
	 * 
	 * @param file
	 *            input file
	 * @return model document
	 */
	private ModelTreeNode loadDOMDocument(IFile file) {
		// Returns null on any failure, including runtime exceptions. mDocument can therefore be
		// null after a bad load or refresh.
		ModelTreeNode result = null;

		Exception error = null;
		try {
			result = ModelTreeLoader.loadModelTreeDocument(file, mResourceProvider);
		} catch (CoreException e) {
			error = e;
		} catch (IOException e) {
			error = e;
		} catch (SAXException e) {
			error = e;
		} catch (RuntimeException e) {
			error = e;
		} finally {
			if (error != null) {
				SearchTreePlugin.logError(DocumentTreeEditor.class, error.getMessage(), error);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public TreeNode getModelListFromFile(IFile file) {
		// A dirty entry wins over the file on disk. containsKey is used because the stored tree
		// may be null, which doSave treats as a pending deletion.
		if (mDirtyListsMap.containsKey(file)) {
			return mDirtyListsMap.get(file);
		}
		if (file.exists()) {
			Exception error = null;
			try {
				return ModelTreeLoader.loadModelTreeDocument(file, mResourceProvider);
			} catch (CoreException e) {
				error = e;
			} catch (IOException e) {
				error = e;
			} catch (SAXException e) {
				error = e;
			} finally {
				if (error != null) {
					SearchTreePlugin.logError(DocumentTreeEditor.class, error.getMessage(), error);
				}
			}
		}
		// A missing file or a failed load yields an empty document, so this path never returns
		// null.
		return ModelTreeLoader.createEmptyDocumentQueryDocument();
	}

	/**
	 * Get the folder to store document tree files.
	 * 
	 * @return folder name
	 */
	@Override
	public String getSaveFolder() {
		return ".documenttree";
	}

	/** {@inheritDoc} */
	@Override
	public String getPureFileName(IFile file) {
		// Retrieve the relative path of the selected file instead
		String path = file.getProjectRelativePath().toPortableString();
		// For a file in this project only the project-relative path is used, e.g. "docs/a.xml"
		// becomes "/docs/a" once the extension is cut.
		if (isTemplateTree() || !file.getProject().equals(mProject)) {
			path = SLASH + file.getProject().getName() + SLASH + path;
		}

		// For templates we need to store the complete file name, for document
		// files only
		// the "pure" file name (without suffix)
		if (!isTemplateTree()) {
			int extBegin = path.lastIndexOf("."); //$NON-NLS-1$
			// A dot at position 0 is not treated as an extension.
			if (extBegin > 0) {
				path = path.substring(0, extBegin);
			}
		}

		return SLASH + path;

	}

	/**
	 * Mark document as dirty.
	 */
	@Override
	public void markDirty() {
		// Stores the live model under the input file so doSave writes it.
		mDirtyListsMap.put(mInputFile, mDocument);
		setDirtyState(true);
	}

	/**
	 * Mark the document tree of a certain resource as dirty.
	 * 
	 * @param file
	 *            resource of the changed tree
	 * @param node
	 *            node of the changed tree
	 */
	@Override
	public void markDirty(IFile file, TreeNode node) {
		// Without a node the file's current tree is stored, so it is rewritten with its content
		// rather than deleted by doSave.
		if (node == null) {
			node = getModelListFromFile(file);
		}
		mDirtyListsMap.put(file, node);
		setDirtyState(true);
		// The page must exist, so this works only after createPartControl.
		mDocumentTreePage.updateFolderContentsEditor();
	}

	/**
	 * Set the dirty state to the given value and fire a property change.
	 * 
	 * @param dirty
	 *            new dirty state
	 */
	public void setDirtyState(boolean dirty) {
		mIsDirty = dirty;
		firePropertyChange(PROP_DIRTY);
	}

	/**
	 * Return the dirty version of the document tree, if one exists.
	 * 
	 * @param file
	 *            file of the changed tree
	 * @return dirty tree
	 */
	public TreeNode getDirtyDocument(IFile file) {
		if (file != null) {
			return mDirtyListsMap.get(file);
		}
		return null;
	}

	/**
	 * @see org.eclipse.ui.ISaveablePart#isDirty()
	 */
	@Override
	public boolean isDirty() {
		// Dirty if either the trees or any connected translation file changed.
		if (!mIsDirty && !mDirtyTranslations.isDirty()) {
			return false;
		}
		return true;
	}

	/**
	 * @see org.eclipse.ui.ISaveablePart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void doSave(IProgressMonitor progressMonitor) {
		// The save folder must exist before files are created in the loop.
		createSaveFolder(mProject, getSaveFolder());
		for (Iterator<Map.Entry<IFile, TreeNode>> it = mDirtyListsMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<IFile, TreeNode> entry = it.next();
			IFile file = entry.getKey();
			TreeNode docNode = entry.getValue();

			if (docNode != null) {
				if (!file.exists()) {
					try {
						file.create(null, true, null);
					} catch (CoreException e) {
						SearchTreePlugin.logError(DocumentTreeEditor.class, e.getLocalizedMessage(), e);
						// Returning here skips the remaining entries and leaves the map and dirty
						// flag as they are, so the editor stays dirty.
						return;
					}
				}
				writeDocument(docNode, file);
			} else {
				if (file.exists()) {
					deleteFile(file);
				}
			}
		}

		// Errors inside writeDocument are only logged, so their entries are cleared here as well.
		mIsDirty = false;
		mDirtyListsMap.clear();

		// Now save the property files with the translations too
		try {
			// Translation files are saved after the trees. A failure is logged and does not keep
			// the tree part dirty.
			mDirtyTranslations.save(progressMonitor, getConnectedTranslations(getDocumentName()), getDocumentName());
		} catch (CoreException e) {
			SearchTreePlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}

		// isDirty may still report true while a connected translation file is dirty.
		setDirtyState(false);
	}

	/**
	 * Create the given save folder in the given project.
	 * 
	 * @param project
	 *            project
	 * @param folderName
	 *            new folder name
	 * @return folder
	 */
	public static IFolder createSaveFolder(IProject project, String folderName) {
		// Returns the handle even when creation failed, so the folder may not exist.
		IFolder folder = project.getFolder(folderName);
		if (!folder.exists()) {
			try {
				folder.create(true, true, null);
			} catch (CoreException e) {
				SearchTreePlugin.logError(DocumentTreeEditor.class, e.getLocalizedMessage(), e);
			}
		}
		return folder;
	}

	/**
	 * Write given document to the specified target file.
	 * 
	 * @param root
	 *            root of document tree
	 * @param target
	 *            target document
	 */
	private void writeDocument(TreeNode root, IFile target) {
		Exception error = null;
		try {
			ModelTreeLoader.saveModelTreeDocument(root, target);
		} catch (FileNotFoundException e) {
			error = e;
		} catch (ClassCastException e) {
			error = e;
		} catch (CoreException e) {
			error = e;
		} catch (IOException e) {
			error = e;
		} finally {
			if (error != null) {
				SearchTreePlugin.logError(DocumentTreeEditor.class, error.getMessage(), error);
			}

			// Refresh the file even if we get an exception
			try {
				// Refreshes even after a failed or partial write so the workspace matches the
				// disk.
				target.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
				SearchTreePlugin.logError(DocumentTreeEditor.class, e.getMessage(), e);
			}
		}
	}

	/**
	 * Delete given file on disk if it exists.
	 * 
	 * @param file
	 *            file to delete
	 */
	private void deleteFile(IFile file) {
		if (file.exists()) {
			try {
				file.delete(true, null);
			} catch (CoreException e) {
				SearchTreePlugin.logError(DocumentTreeEditor.class, e.getMessage(), e);
			}
		}
	}

	/**
	 * @see org.eclipse.ui.ISaveablePart#doSaveAs()
	 */
	@Override
	public void doSaveAs() {
	}

	/** {@inheritDoc} */
	@Override
	public IFile getFullTreeFile(IFile file) {
		if (isFullTreeFile(file)) {
			return file;
		} else {
			// Any other file maps to "documenttree.dst" at the root of its own project.
			return file.getProject().getFile(DocumentTreeEditor.DOCUMENT_TREE_FILE);
		}
	}

	/**
	 * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite,
	 *      org.eclipse.ui.IEditorInput)
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Remember selected file - if it is a document file save
		// this as current selection file
		IFile file = (IFile) input.getAdapter(IResource.class);
		// An opened file that is not the full tree is remembered as the initial selection, and the
		// editor opens the project's main tree instead.
		if (!isFullTreeFile(file)) {
			mInitialSelection = getPureFileName(file);

			IFile mainFile = getFullTreeFile(file);
			// Replace original input with reference to main tree file
			input = new FileEditorInput(mainFile);
		}

		String name = MessageFormat.format(Messages.getString("DocumentTreeEditor.DOCUMENT_TREE_EDITOR_TITLE"), //$NON-NLS-1$
				file.getProject().getName());

		setSite(site);

		setInput(input);
		setPartName(name);
	}

	/**
	 * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * @see org.eclipse.ui.part.IWorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {
		mDocumentTreePage.setFocus();
	}

	private void createUndoRedoActionsSupport() {
		mContext = getUndoContext();
		if (mContext != null) {
			IWorkbenchOperationSupport support = PlatformUI.getWorkbench().getOperationSupport();
			IOperationHistory history = support.getOperationHistory();
			mHistory = history;
		}
	}

	protected DocumentTreePage getPage() {
		return mDocumentTreePage;
	}

	@Override
	public IUndoContext getUndoContext() {
		// A new context on every call, never null, so mHistory is always set.
		return new ObjectUndoContext(this, "Document tree undo context"); //$NON-NLS-1$
	}

	/**
	 * Get the extension for the editor.
	 * 
	 * @return editor extension
	 */
	@Override
	public String getEditorExtension() {
		return EDITOR_EXTENSION;
	}

	@Override
	protected void setInput(IEditorInput input) {
		doSetInput(input, false);
	}

	/**
	 * Set the input, optionally with notification, and update the document
	 * provider.
	 */

	public void doSetInput(IEditorInput input, boolean withNotify) {
		// The old input is captured before it is replaced so its provider can be disconnected.
		IEditorInput previousInput = getEditorInput();
		if (withNotify) {
			super.setInputWithNotify(input);
		} else {
			super.setInput(input);
		}
		updateDocumentProvider(previousInput, input);
	}

	@Override
	protected void setInputWithNotify(IEditorInput input) {
		doSetInput(input, true);
	}

	@Override
	public void dispose() {
		// Releases the provider connection before the part is disposed.
		IEditorInput currentEditorInput = getEditorInput();
		if (currentEditorInput != null) {
			disconnectDocumentProvider(currentEditorInput);
		}
		super.dispose();
	}

	/**
	 * Update the document provider with the new input
	 */
	protected void updateDocumentProvider(IEditorInput previousInput, IEditorInput input) {
		if (input != null) {
			setPartName(input.getName());
		}

		// Must come before connect, which overwrites mDocumentProvider. On the first call both are
		// null, so nothing happens.
		disconnectDocumentProvider(previousInput);
		connectDocumentProvider(input);
	}

	/**
	 * Connect document provider to new input
	 */
	private void connectDocumentProvider(IEditorInput input) {
		DocumentProviderRegistry defaultDocumentProviderRegistry = DocumentProviderRegistry.getDefault();
		mDocumentProvider = defaultDocumentProviderRegistry.getDocumentProvider(input);
		if (mDocumentProvider != null) {
			try {
				mDocumentProvider.connect(input);
			} catch (CoreException e) {
				CommonPlugin.errorMessage(getClass(), Messages.getString("Common.ERROR_MESSAGE_TITLE"), //$NON-NLS-1$
						e.getLocalizedMessage());
			}
			// The listener is added even if connect failed; disconnectDocumentProvider removes it.
			mDocumentProvider.addElementStateListener(mElementStateListener);
		}
	}

	/**
	 * Disconnect document provider from previous input
	 */
	private void disconnectDocumentProvider(IEditorInput input) {
		if (mDocumentProvider != null) {
			mDocumentProvider.removeElementStateListener(mElementStateListener);
			mDocumentProvider.disconnect(input);
		}
	}

	/**
	 * Close the editor asynchronously.
	 * 
	 * @param save
	 *            save changes to editor
	 */
	public void close(final boolean save) {
		// Runs later on the UI thread, not inside the caller's notification.
		CommonPlugin.asyncExec(new Runnable() {
			@Override
			public void run() {
				getSite().getPage().closeEditor(DocumentTreeEditor.this, save);
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public void displayCycleError() {
		CommonPlugin.displayMessage(getSite().getShell(), Messages.getString("DocumentTreeEditorUndoRedoOperations.ERROR"), Messages.getString("DocumentTreeEditorUndoRedoOperations.ERROR_CYCLIC_REF")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** {@inheritDoc} */
	@Override
	public DocumentName getDocumentName() {
		if (mDocumentName == null) {
			// Cached on first use and built from a backslash plus the workspace path, e.g.
			// "/P/documenttree.dst" gives "\/P/documenttree.dst".
			mDocumentName = DocumentName.fromResourceName("\\" + getInputFile().getFullPath().toString()); //$NON-NLS-1$
		}
		return mDocumentName;
	}

	/**
	 * Get all labels from the model of the document tree being translated.
	 * 
	 * @return map of label IDs and international labels
	 */
	public Map<String, InternationalLabel> getTranslatedEntriesMap() {
		Map<String, InternationalLabel> translatedEntriesMap = new HashMap<String, InternationalLabel>();
		collectTranslatedEntries(mDocument, translatedEntriesMap);

		return translatedEntriesMap;
	}

	/**
	 * Get all labels from the given model tree.
	 * 
	 * @param modelTreeNode
	 *            treenode of the field
	 * 
	 * @return map of label IDs and international labels
	 */
	public static Map<String, InternationalLabel> getTranslatedEntriesMap(ModelTreeNode modelTreeNode) {
		Map<String, InternationalLabel> translatedEntriesMap = new HashMap<String, InternationalLabel>();
		collectTranslatedEntries(modelTreeNode, translatedEntriesMap);

		return translatedEntriesMap;
	}

	/** {@inheritDoc} */
	@Override
	public String getFreeTranslationResourceKey() {
		BitSet labelSet = new BitSet();
		collectResourceKeys(mDocument, labelSet);
		// Index 0 is never handed out: this returns the lowest unused index from 1 upward, e.g.
		// used keys 1, 2 and 4 give 3, and an empty tree gives 1.
		int index = labelSet.nextClearBit(1);
		return CommonPlugin.formatResourceKey(index);
	}

	/**
	 * Retrieve the next free resource key from the given model tree.
	 * 
	 * @param modelTreeNode
	 *            treenode of the field
	 * @return free resource key
	 */
	public static String getFreeResourceKey(ModelTreeNode modelTreeNode) {
		BitSet labelSet = new BitSet();
		collectResourceKeys(modelTreeNode, labelSet);
		// Same rule as getFreeTranslationResourceKey, but for any tree. It rescans the whole tree
		// on each call, so a key is free only until a label using it is set.
		int index = labelSet.nextClearBit(1);
		return CommonPlugin.formatResourceKey(index);
	}

	/**
	 * Collect all resource keys as bit set.
	 * 
	 * @param node
	 *            root of current tree
	 * @param collectedKeys
	 *            map of keys
	 */
	private static void collectResourceKeys(ModelTreeNode node, BitSet collectedKeys) {
		for (Iterator<TreeNode> it = node.getChildren().iterator(); it.hasNext();) {
			TreeNode child = it.next();
			if (child instanceof ModelTreeNode) {
				collectResourceKeys((ModelTreeNode) child, collectedKeys);
			}
		}
		// Only positive indexes are recorded.
		int index = CommonPlugin.getResourceKeyIndex(node.getName());
		if (index > 0) {
			collectedKeys.set(index);
		}
		index = CommonPlugin.getResourceKeyIndex(node.getDescription());
		if (index > 0) {
			collectedKeys.set(index);
		}
	}

	/**
	 * Collect all labels of the model tree.
	 * 
	 * @param node
	 *            root node
	 * @param translatedEntriesMap
	 *            resource entries
	 */
	private static void collectTranslatedEntries(ModelTreeNode node,
			Map<String, InternationalLabel> translatedEntriesMap) {
		for (Iterator<TreeNode> it = node.getChildren().iterator(); it.hasNext();) {
			TreeNode child = it.next();
			if (child instanceof ModelTreeNode) {
				collectTranslatedEntries((ModelTreeNode) child, translatedEntriesMap);
			}
		}
		// A later put with the same key overwrites, so the description's label wins over the
		// name's.
		String value = node.getName();
		String resourceKey = CommonPlugin.getResourceKey(value);
		if (resourceKey != null) {
			translatedEntriesMap.put(resourceKey, new InternationalLabel(resourceKey, CommonPlugin
					.trimResourceKeyLabel(value)));
		}
		extractTranslatedEntry(node.getName(), translatedEntriesMap);
		extractTranslatedEntry(node.getDescription(), translatedEntriesMap);
	}

	/**
	 * Extract a single entry for the given map.
	 * 
	 * @param value
	 *            source value
	 * @param translatedEntriesMap
	 *            map of labels
	 */
	private static void extractTranslatedEntry(String value, Map<String, InternationalLabel> translatedEntriesMap) {
		String resourceKey = CommonPlugin.getResourceKey(value);
		if (resourceKey != null) {
			translatedEntriesMap.put(resourceKey, new InternationalLabel(resourceKey, CommonPlugin
					.trimResourceKeyLabel(value)));
		}
	}

	/**
	 * Create international labels for node name and description.
	 * 
	 * @param node
	 *            current node
	 * @param root
	 *            root node
	 */
	public static void createInternationalLabels(ModelTreeNode node, ModelTreeNode root) {
		for (Iterator<TreeNode> it = node.getChildren().iterator(); it.hasNext();) {
			TreeNode child = it.next();
			if (child instanceof ModelTreeNode) {
				createInternationalLabels((ModelTreeNode) child, root);
			}
		}
		// Children are visited first whatever their type, but only folder nodes get new labels
		// here.
		if (node.getType() != NodeType.folder)
			return;

		String desc = node.getDescription();
		String name = node.getName();

		String descResKey = null;
		String nameResKey = null;
		// Null or empty values are left alone, as are values that already carry a resource key.
		if (desc != null && !desc.equals("")) {
			descResKey = CommonPlugin.getResourceKey(desc);
			if (descResKey == null) {
				// The description is set before the name, and each getLabel rescans root. So if
				// the new description's key is read back as used, the name gets the next index,
				// e.g. keys 1-3 used give 4 and then 5.
				node.setDescription(getLabel(desc, root));
			}
		}
		if (name != null && !name.equals("")) {
			nameResKey = CommonPlugin.getResourceKey(name);
			if (nameResKey == null) {
				node.setName(getLabel(name, root));
			}
		}
	}

	/**
	 * Get a new label field with resource key.
	 * 
	 * @param desc
	 *            label value
	 * @param root
	 *            model tree root
	 * 
	 * @return new label string with resource key
	 */
	private static String getLabel(String desc, ModelTreeNode root) {
		String resKey = getFreeResourceKey(root);
		// The label is "<key>;<text>".
		String label = String.format("%s;%s", resKey, desc);
		return label;
	}

	/** {@inheritDoc} */
	@Override
	public List<Locale> getConnectedTranslations(DocumentName documentName) throws CoreException {
		List<Locale> result = CommonPlugin.getInstance().getAllTranslations(documentName);
		for (Locale locale : result) {
			IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(documentName, locale);
			// Connects each locale's property file so its dirty state reaches this editor.
			mDirtyTranslations.connect(file);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public IResource findFile(String name) {
		return null;
	}

	/**
	 * @return boolean value, if this is a template tree or not
	 */
	@Override
	public boolean isTemplateTree() {
		// Fixed to false, so getPureFileName always cuts the extension.
		return false;
	}

	/**
	 * @return boolean value, if this is a documents tree or not
	 */
	public boolean isDocumentTree() {
		return true;
	}
}
