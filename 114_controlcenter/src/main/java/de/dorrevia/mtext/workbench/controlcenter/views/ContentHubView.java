package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.client.impl.activation.ContentHubFolderImpl;
import de.dorrevia.mtext.client.impl.activation.ContentHubRootFolderImpl;
import de.dorrevia.mtext.client.impl.activation.ContentHubViewCache;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.TaskContentHubOperationData;
import de.dorrevia.mtext.clientserver.TaskResultContentHubOperation;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.State;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.SupportConstants;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.SupportUtils;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubResource;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubResourceBlob;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubServerRequestInfo;
import de.dorrevia.mtext.editor.dbbrowser.Log;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.preferences.PreferenceConstants;
import de.dorrevia.mtext.workbench.common.util.MemoryBasedEditorInput;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UsersSelectionDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.IModificationDate;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class ContentHubView extends AbstractActiveServerColumnsView {

	/**
	 * Limit of 7,000,000 bytes with two uses: the most bytes of small files sent together in one
	 * import request, and the size above which a single file goes into the huge maps and is
	 * uploaded in numbered parts.
	 */
	private static final int MAX_FILE_SIZE_TO_IMPORT = 7 * 1000 * 1000; // 7MB

	/**
	 * Editor used for every non-binary resource, and the value editorId keeps for a binary file
	 * when the registry has no editor registered for its name.
	 */
	private static final String DEFAULT_TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";

	protected static final String DEFAULT_ERROR_TITLE = "Error";

	/**
	 * The ID of this view as specified in the plugin manifest.
	 */
	public static final String CONTENTHUB_VIEW_ID = "de.dorrevia.mtext.workbench.controlcenter.views.ContentHubView";

	// Actions
	private Action mActionRefreshView;
	/**
	 * Each action is built in makeActions; updateUI recomputes most enablement flags from the
	 * current selection, so the values set at creation only last until the first updateUI call.
	 */
	private Action mActionExportResource;
	private Action mActionImportResourceFromToolbar;
	private Action mActionImportResourceFromContextMenu;
	private Action mActionShowVersions;
	private Action mActionShowDeletedOverlayResources;
	private Action mActionShowPristineResources;
	private Action mActionShowSubfoldersResources;
	private Action mActionOfflineMode;
	private Action mActionLockResource;
	private Action mActionUnlockResource;
	private Action mActionDeleteResource;
	private Action mActionAssignTo;
	private Action mActionSetActiveVersion;
	private Action mActionSetState;
	private Action mActionCompareResources;
	private Action mActionCompareWithPristineParent;
	private Action mActionCompareWithOverlayParent;
	/**
	 * The three conflict actions reach the context menu only when exactly one non-version entry in
	 * a conflict state is selected; updateUI adjusts only the diff-editor action, which is
	 * disabled in offline mode.
	 */
	private Action mActionConflictKeepCHVersion;
	private Action mActionConflictKeepVCSVersion;
	private Action mActionConflictUseDiffEditor;
	
	/**
	 * Folder whose resources are listed; null when nothing, or an item that is not a content hub
	 * folder, is selected. Most code reads its git path to choose between VCS mode (git path
	 * present) and database mode.
	 */
	private ContentHubFolderImpl mFolder;
	/**
	 * Nearest folder at or above mFolder that has a project type, found by setCurrentFolder.
	 * Toolbar import is enabled only while it is set, and manageContentHubEntrySelected skips its
	 * own lookup while it is set.
	 */
	private ContentHubFolderImpl mProjectParentFolder;
	/**
	 * Text for the content description: the folder's git path or view path, a single backslash for
	 * the root folder, or the no-folder-selected message.
	 */
	private String mFolderLabel;

	/**
	 * Last directory chosen for an export, used to preset the next directory dialog; null until
	 * the first export.
	 */
	private String mLastSelectedExportDirectory;
	/**
	 * GUID from the last request data built by getFolderResources or getLockedResources.
	 * lockResource and the resource selection dialog compare it with a resource's modifiedBy to
	 * tell the user's own locks from locks held by others.
	 */
	private String mCurrentUserGuid;

	/**
	 * Replaced by initContentHubViewServerCommunication whenever the activation server in use is
	 * not equal to the one this instance was built for.
	 */
	private ContentHubViewServerCommunication mServerCommunication;
	/**
	 * True when the project folder of the current folder, or of a selected entry, has project type
	 * LIBRARY; import, lock and unlock then ask for confirmation before doing anything.
	 */
	private boolean mIsAnyParentProjectTypeLibrary;
	/**
	 * Set only while the root folder item is selected; getElement then shows an empty list unless
	 * subfolder resources are switched on.
	 */
	private boolean mIsRootFolderSelected;
	
	/**
	 * Shown by saveChanges when both sides of a compare editor on the same path were edited. It
	 * lists the two side labels and reports the one picked, which the compare input then saves
	 * alone.
	 */
	private class ContentHubViewSelectSideToSaveDialog extends Dialog {

		Collection<String> mNodes;
		org.eclipse.swt.widgets.List mSides;
		String mSelection;

		public ContentHubViewSelectSideToSaveDialog(Shell parentShell, Collection<String> nodes) {
			super(parentShell);
			mNodes = nodes;
		}

		/**
		 * Label of the chosen side, or null when the dialog was cancelled or never confirmed.
		 */
		public String getSelection() {
			return mSelection;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			Button createButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			// OK starts disabled and the list's selection listener enables it, so okPressed only
			// runs once a row has been selected and reading index 0 of the selection has an
			// element.
			createButton.setEnabled(false);

			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			GridData gridData;
			Composite dialog = (Composite) super.createDialogArea(parent);
			GridLayout dialogLayout = new GridLayout(1, false);
			dialog.setLayout(dialogLayout);
			dialogLayout.marginLeft = 8;
			dialogLayout.marginRight = 8;

			Label message = new Label(dialog, SWT.WRAP);
			message.setLayoutData(new GridData(SWT.NONE, SWT.TOP, true, false));
			message.setText(Messages.getString("ContentHubView.select_side_to_save_dialog_text") + "\n\n");

			mSides = new org.eclipse.swt.widgets.List(dialog, SWT.BORDER | SWT.SINGLE);
			mSides.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					Button button = getButton(IDialogConstants.OK_ID);
					if (button != null) {
						button.setEnabled(true);
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// nothing
				}
			});
			// Rows appear in the iteration order of the collection; saveChanges passes the left
			// label first, then the right.
			mNodes.forEach(mSides::add);

			gridData = new GridData();
			gridData.widthHint = convertWidthInCharsToPixels(60);
			gridData.heightHint = convertWidthInCharsToPixels(2);
			gridData.grabExcessVerticalSpace = true;
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = SWT.FILL;
			gridData.verticalAlignment = SWT.FILL;

			mSides.setLayoutData(gridData);

			return dialog;
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(Messages.getString("ContentHubView.select_side_to_save_dialog_title"));
		}

		@Override
		protected Point getInitialSize() {
			return new Point(450, 300);
		}

		@Override
		protected void okPressed() {
			// The list is SWT.SINGLE, so the first element of the selection is the only one.
			mSelection = mSides.getSelection()[0];
			super.okPressed();
		}
	}

	/**
	 * The four toggles mirror toolbar checkboxes. The content provider reads them while loading
	 * and filtering, so changing one only takes effect through refreshView.
	 */
	private boolean mShowVersions = false;
	private boolean mShowDeletedResources = false;
	private boolean mShowPristineResources = false;
	private boolean mShowSubfoldersResources = false;
	/**
	 * Filled lazily by initUserHelper from the plugin's operation handler and used to turn
	 * modifiedBy GUIDs into user names; stays null while the plugin or its handler is missing.
	 */
	private IMUserHelper mUserHelper;

	/**
	 * Maps an entry key to the editor opened for it: a ContentHubViewEntryIdentifier (id and
	 * version), or in git mode a string built from git path, name and content hash. A double click
	 * on an entry whose key is present activates that editor instead of opening another.
	 */
	private final Map<Object, IEditorPart> mOpenedResources = new HashMap<>();
	/**
	 * Temp files written for binary resources, under the same keys as mOpenedResources, so
	 * removeOpenedEditor can delete the file when its editor closes.
	 */
	private final Map<Object, Path> mOpenedTempFiles = new HashMap<>();

	/**
	 * Page and listener are kept so dispose can remove exactly the listener that addListeners
	 * registered.
	 */
	private IWorkbenchPage mPartListenerPage;
	private IPartListener2 mCloseListener;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createPartControl(Composite parent) {
		// The order below matters: makeActions must run before hookContextMenu and
		// contributeToActionBars add the actions, and addListeners creates mColumnsListener, which
		// initColumn (reached from initTable) attaches to every column.
		super.createPartControl(parent);

		HelpIds.setHelpContextId(parent, "ID_ContentHubView");

		// Create the tree
		int style = SWT.VIRTUAL | SWT.HIDE_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.MULTI;
		// SWT.VIRTUAL makes the tree ask the lazy content provider for counts and elements only
		// when rows become visible.
		setControl(new Tree(parent, style));
		mViewer = new TreeViewer(getTree()) {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void refresh() {
				// Before the normal refresh, the provider is flagged so the next getElement
				// reloads from the server even though the folder did not change; without the flag
				// a refresh would redraw the cached entries.
				IContentProvider provider = getContentProvider();
				if (provider instanceof ContentHubViewLazyTreeContentProvider) {
					((ContentHubViewLazyTreeContentProvider) provider).requestRefresh();
				}

				super.refresh();
			}
		};

		mViewer.setContentProvider(new ContentHubViewLazyTreeContentProvider());

		makeActions();
		hookContextMenu();
		contributeToActionBars();
		getSite().setSelectionProvider(mViewer);
		addListeners();

		initTable();
		initTableViewer();
	}

	/**
	 * Reloads the description and input, refreshes the viewer (which also flags the provider to
	 * reload), then recomputes action enablement for whatever selection remains.
	 */
	@Override
	public void refreshView() {
		// Refresh the content description and the resources list
		refreshViewContents();

		if (mViewer != null) {
			mViewer.refresh();
		}

		updateUI();
	}

	/**
	 * Called when a new selection has been made in the workbench.
	 * 
	 * @param sourcepart the source part which selection is of interest.
	 * @param selection the selected items.
	 */
	@Override
	public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection) {

		// A null source part clears the folder and label but does not reload contents; only the
		// updateUI at the end runs.
		if (sourcepart == null) {
			resetCurrentFolder();
		}
		else if (sourcepart instanceof FolderView) {
			// A selection in FolderView replaces the listed folder, while a selection inside this
			// view only recomputes the library flag for the chosen entries.
			manageFolderSelected(selection);
		}
		else if (sourcepart instanceof ContentHubView) {
			manageContentHubEntrySelected(selection);
		}

		// Update the stuff related to the current selection
		updateUI();
	}

	/**
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#imageDescriptorFromPlugin(String, String)
	 */
	@Override
	public ImageDescriptor getImageDescriptor(String imageFilePath) {
		// Images are read from this control center plugin's bundle, so every icon path in
		// makeActions is relative to that bundle.
		return AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", imageFilePath);
	}

	private void addListeners() {
		
		// Opens only the first element of a multi-selection.
		mViewer.addDoubleClickListener((DoubleClickEvent event) -> {
			ISelection selection = event.getSelection();
			if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
				openInEditor((IStructuredSelection) selection);
			}
		});
		
		// Besides the sorting done by the base listener, each sort change is stored on the current
		// folder and in the preference store, which getElement reads back after every reload.
		mColumnsListener = new TreeColumnsListener(getTreeViewer(), getColumns()) {

			@Override
			public void setSortingCallback(int columnIndex, int dir) {
				super.setSortingCallback(columnIndex, dir);
				// SWT.UP is taken as ascending order.
				ContentHubTreeColumns.setFolderSorting(getCurrentFolder(), columnIndex, dir == SWT.UP, mShowSubfoldersResources);
				ContentHubView.setSortingColumn(columnIndex);
				ContentHubView.setSortingAscending(dir == SWT.UP);
			}

		};
		
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Any editor closed on the page, not only ones opened here, reaches removeOpenedEditor;
		// editors this view did not open simply find no matching entry.
		IPartListener2 closeListener = new IPartListener2() {

			@Override
			public void partClosed(IWorkbenchPartReference partRef) {
				// getPart(true) restores the part if needed so its editor input can be compared.
				IWorkbenchPart part = partRef.getPart(true);
				if (part instanceof IEditorPart) {
					IEditorInput editorInput = ((IEditorPart) part).getEditorInput();
					removeOpenedEditor(editorInput);
				}
			}
		};
		page.addPartListener(closeListener);
		mPartListenerPage = page;
		mCloseListener = closeListener;
	}

	/**
	 * Removing the listener first stops closed editors from calling back into a disposed view.
	 */
	@Override
	public void dispose() {
		if (mPartListenerPage != null) {
			mPartListenerPage.removePartListener(mCloseListener);
		}
		super.dispose();
	}

	/**
	 * Editors are matched by identity of their editor input. Only the first match is removed, and
	 * the break is required: removing from the map while its entry set is being iterated would
	 * fail on the next step of the loop.
	 */
	private void removeOpenedEditor(IEditorInput editorInput) {
		for (Map.Entry<Object, IEditorPart> entry : mOpenedResources.entrySet()) {
			if (editorInput == entry.getValue().getEditorInput()) {
				Object entryIdentifier = entry.getKey();
				mOpenedResources.remove(entryIdentifier);
				if (mOpenedTempFiles.containsKey(entryIdentifier)) {
					Path tempFile = mOpenedTempFiles.get(entryIdentifier);
					try {
						Files.deleteIfExists(tempFile);
					} catch (IOException e) {
						Log.error("Error deleting Content Hub temp file after preview in editor was closed: " + tempFile, e);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * The key decides whether an existing editor is reused. In git mode a pristine entry is keyed
	 * by git path, name and content hash; overlay entries and all database-mode entries are keyed
	 * by id and active version, so different versions of one resource open separate editors.
	 */
	private void openInEditor(IStructuredSelection selection) {
				
		ContentHubViewEntry selectedResource = (ContentHubViewEntry) selection.getFirstElement();
		Object entryIdentifier;
		if (mFolder.getGitPath() != null && !selectedResource.isOverlaid()) {
			entryIdentifier = getGitEntryIdentifier(selectedResource);
		} else {
			entryIdentifier = new ContentHubViewEntryIdentifier(selectedResource.getId(),
					selectedResource.getActiveVersion());
		}
		
		if (!mOpenedResources.containsKey(entryIdentifier)) {
			openNewDefaultEditor(selectedResource, entryIdentifier);
		} else {
			// activate existing editor
			IEditorPart editor = mOpenedResources.get(entryIdentifier);
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(editor);
		}
	}

	/**
	 * For git path P, name a.txt and content hash 0123456789 the key is P\a.txt [content hash
	 * 0123456]. The hash must have at least seven characters for substring to succeed.
	 */
	private String getGitEntryIdentifier(ContentHubViewEntry selectedResource) {
		StringBuilder sb = new StringBuilder();
		sb.append(mFolder.getGitPath());
		sb.append("\\");
		sb.append(selectedResource.getName());
		sb.append(" [content hash ");
		sb.append(selectedResource.getContentHash().substring(0, 7));
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Text resources open from memory in the default text editor; binary resources are written to
	 * a temp file and opened on that file, so any editor registered for the file type can show
	 * them. Both paths record the editor under entryIdentifier.
	 */
	private void openNewDefaultEditor(ContentHubViewEntry selectedResource, Object entryIdentifier) {
		
		String fileName = Paths.get(selectedResource.getPath()).getFileName().toString();
		String editorId = DEFAULT_TEXT_EDITOR_ID;
		boolean isBinary = ResourceType.fromFilename(fileName).isBinary();
		if (isBinary) {
			// The first editor registered for the file name becomes editorId; when none is
			// registered, the default text editor id stays.
			IEditorDescriptor[] editors = PlatformUI.getWorkbench().getEditorRegistry().getEditors(fileName);
			Optional<IEditorDescriptor> defaultEditor = Arrays.stream(editors).findFirst();
			if (defaultEditor.isPresent()) {
				editorId = defaultEditor.get().getId();
			}
		}

		byte[] content = getResourceContent(selectedResource);
		// Missing content ends with an error dialog, and no editor or key is recorded, so the next
		// double click tries again.
		if (content == null) {
			createNoBlobErrorDialog(selectedResource.getViewPath());
			return;
		}

		try {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if (isBinary) {
				// The file name is passed as the suffix, which keeps its extension so the internal
				// editor lookup by file name finds a matching editor.
				Path tempFile = Files.createTempFile("", fileName);
				Files.write(tempFile, content);
				IFileStore fileStore = EFS.getLocalFileSystem().fromLocalFile(tempFile.toFile());
				IEditorPart editor = IDE.openInternalEditorOnFileStore(page, fileStore);
				mOpenedResources.put(entryIdentifier, editor);
				mOpenedTempFiles.put(entryIdentifier, tempFile);
			} else { 
				openNewDefaultTextEditor(selectedResource.getViewPath(), selectedResource.getName(), entryIdentifier,
						editorId, page, content, selectedResource);
			}
		} catch (PartInitException e) {
			createOpenEditorErrorDialog(selectedResource.getViewPath(), e);
		} catch (Exception e) {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			String message = Messages.format("ContentHubView.read_blob_error", selectedResource.getViewPath());
			Log.error(message, e);
			MessageDialog.openError(shell, DEFAULT_ERROR_TITLE, message);
		}
	}

	/**
	 * For id 42 and version 3 the label is [id 42, ver 3].
	 */
	private static String getResourceIdVersionLabel(long id, long version) {
		StringBuilder sb = new StringBuilder();
		sb.append("[id ");
		sb.append(id);
		sb.append(", ver ");
		sb.append(version);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Opens a memory-based editor whose tab name is the resource name with its id/version label,
	 * or the git key string when the key is not an identifier. A property listener then turns
	 * every save into an upload to the server.
	 */
	private void openNewDefaultTextEditor(String selectedResourceViewPath, String selectedResourceName, Object entryIdentifier,
			String editorId, IWorkbenchPage page, byte[] content, ContentHubViewEntry entry) throws PartInitException {
		ByteArrayInputStream bais = new ByteArrayInputStream(content);
		// getContents hands out this one stream created from content.
		MemoryBasedEditorInput memoryBasedEditorInput = new MemoryBasedEditorInput(editorId, editorId) {
			@Override
			public String getName() {
				StringBuilder sb = new StringBuilder();

				if (entryIdentifier instanceof ContentHubViewEntryIdentifier) {
					sb.append(selectedResourceName);
					sb.append(" ");
					sb.append(getResourceIdVersionLabel(
							((ContentHubViewEntryIdentifier) entryIdentifier).getId(),
							((ContentHubViewEntryIdentifier) entryIdentifier).getVersion()));
				} else {
					sb.append(entryIdentifier);
				}
				return sb.toString();

			}

			@Override
			public InputStream getContents() throws CoreException {
				return bais;
			}
		};
		
		IEditorPart editor = IDE.openEditor(page, memoryBasedEditorInput, editorId);
		mOpenedResources.put(entryIdentifier, editor);
		// A save clears the dirty flag, and that change triggers saveFromTextEditor; the listener
		// reacts to any change of PROP_DIRTY to clean, not to the save call itself.
		editor.addPropertyListener((source, propId) -> {
			if (source instanceof TextEditor) {
				TextEditor textEditor = (TextEditor) source;
				if (propId == IEditorPart.PROP_DIRTY) {
					if (!textEditor.isDirty()) {
						saveFromTextEditor(textEditor, selectedResourceViewPath, selectedResourceName, entryIdentifier, entry);
					}
				}
			}
		});
	}

	/**
	 * Overlay entries are read as a blob by id and active version; pristine entries by view path
	 * and content hash. Returns null when the server gives no result or no blob.
	 */
	private byte[] getResourceContent(ContentHubViewEntry selectedResource) {
		byte[] content = null;
		if (selectedResource.isOverlaid()) {
			ContentHubResourceBlob overlayResourceBlob = getOverlayResourceBlob(selectedResource);
			if (overlayResourceBlob != null) {
				content = overlayResourceBlob.getResourceContent();
			}
		} else {
			content = getPristineResourceContent(selectedResource);
		}
		return content;
	}
	
	private static void createNoBlobErrorDialog(String selectedResourceViewPath) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		String message = Messages.format("ContentHubView.no_blob_error", selectedResourceViewPath);
		Log.error(message);
		MessageDialog.openError(shell, DEFAULT_ERROR_TITLE, message);
	}

	/**
	 * Uploads the editor text and swaps the editor for a new one keyed to the version the server
	 * creates. Whether the path still holds a non-deleted overlay resource decides if it is sent
	 * as an existing or a new import, and that choice also sets the wording of the confirmation.
	 */
	private void saveFromTextEditor(TextEditor textEditor, String resourceViewPath, String resourceName, Object oldEntryIdentifier, ContentHubViewEntry entry) {
		IDocumentProvider documentProvider = textEditor.getDocumentProvider();
		IEditorInput input = textEditor.getEditorInput();
		IDocument document = documentProvider.getDocument(input);
		// getBytes() encodes the text with the platform default charset.
		byte[] content = document.get().getBytes();
		
		HashMap<String, byte[]> mapToSave = new HashMap<>();
		mapToSave.put(resourceViewPath, content);
		
		TaskContentHubOperationData taskData = new TaskContentHubOperationData();
		taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.IMPORT_RESOURCE.getRequestTypeId());
		setGitContextInfo(taskData);
		
		if (isStillExistingOverlayResource(Paths.get(resourceViewPath))) {
			if (!confirmSaveFromEditor(Collections.emptySet(), mapToSave.keySet(), entry.isOverlaid())) {
				// After a cancelled confirmation the document is marked as savable again, so the
				// user can save the unsent edit later.
				if (documentProvider instanceof TextFileDocumentProvider) {
						((TextFileDocumentProvider) documentProvider).setCanSaveDocument(input);
				}
				return;
			}
			taskData.setExistingImportedResources(mapToSave);
			taskData.setNewImportedResources(new HashMap<>());
		} else {
			if (!confirmSaveFromEditor(mapToSave.keySet(), Collections.emptySet(), entry.isOverlaid())) {
				if (documentProvider instanceof TextFileDocumentProvider) {
						((TextFileDocumentProvider) documentProvider).setCanSaveDocument(input);
				}
				return;
			}
			taskData.setExistingImportedResources(new HashMap<>());
			taskData.setNewImportedResources(mapToSave);
		}

		// Resets a conflicted or blocked overlay resource before the upload, so the import lands
		// on a resource in an active state.
		setResourceStateToModify(entry);
		
		TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskData, true);
		// The old key is removed before the editor closes, so the close listener finds nothing;
		// the reopened editor is then recorded under the new id and version.
		mOpenedResources.remove(oldEntryIdentifier);
		textEditor.close(false);
		ContentHubViewEntryIdentifier newEntryIdentifier = null;
		// Exactly one returned resource is expected. For id 7 and new version 4 the new editor's
		// tab reads name [id 7, ver 4]; any other result count gives an error dialog with no
		// exception to log.
		if (result != null && result.getResources().size() == 1) {
			newEntryIdentifier = new ContentHubViewEntryIdentifier(result.getResources().get(0).getId(),
					result.getResources().get(0).getActiveVersion());
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			try {
				openNewDefaultTextEditor(resourceViewPath, resourceName, newEntryIdentifier, DEFAULT_TEXT_EDITOR_ID, page,
						content, entry);
			} catch (PartInitException e) {
				createOpenEditorErrorDialog(resourceViewPath, e);
			}
		} else {
			createOpenEditorErrorDialog(resourceViewPath, null);
		}
	}

	/**
	 * Only overlay resources in CONFLICT_PUBLISH, CONFLICT_UNLOCK, BLOCKED_PUBLISH or
	 * BLOCKED_UNLOCK state get a task; others are left as they are. The new state is
	 * ACTIVE_CHECKOUT when the active version is 0 and ACTIVE otherwise.
	 */
	private void setResourceStateToModify(ContentHubResource resource) {
		if (resource.isOverlaid()) {
			if (resource.getState() == State.CONFLICT_PUBLISH ||
					resource.getState() == State.CONFLICT_UNLOCK ||
					resource.getState() == State.BLOCKED_PUBLISH ||
					resource.getState() == State.BLOCKED_UNLOCK) {
				TaskContentHubOperationData taskData = new TaskContentHubOperationData();
				taskData
						.setRequestTypeId(ContentHubServerRequestInfo.RequestType.SET_RESOURCE_STATE.getRequestTypeId());
				setGitContextInfo(taskData); // will always return true here if all steps before have not failed
				taskData.setState(resource.getActiveVersion() == 0 ? State.ACTIVE_CHECKOUT : State.ACTIVE);
				taskData.setResourcePath(ContentHubViewEntry.getPathWithoutRoot(resource.getPath()));
				taskData.setResourceId(resource.getId());
				taskData.setResourceVersion(resource.getActiveVersion());
				mServerCommunication.executeContentHubTask(taskData, true);
			}
		}
	}
	
	/**
	 * A null exception, used when the server result is unusable, logs the message without a stack
	 * trace.
	 */
	private static void createOpenEditorErrorDialog(String resourceViewPath, PartInitException e) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		String message = Messages.format("ContentHubView.open_editor_error", resourceViewPath);
		if (e != null) {
			Log.error(message, e);
		} else {
			Log.error(message);
		}
		MessageDialog.openError(shell, DEFAULT_ERROR_TITLE, message);
	}

	/**
	 * Asks the server for the resources of the path's parent folder (with versions when that
	 * toggle is on) and reports whether a non-deleted overlay resource has exactly this path;
	 * deleted overlays count as absent, so saving over them becomes a new import.
	 */
	private boolean isStillExistingOverlayResource(Path path) {
		List<ContentHubResource> overlayResources = getFolderResources(path.getParent().toString(), mShowVersions);
		for (ContentHubResource resource : overlayResources) {
			if (path.toString().equals(resource.getPath()) && resource.isOverlaid()) {
				if (!resource.getState().equals(State.DELETED)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The chosen directory is remembered even if writing fails; a cancelled dialog returns null
	 * and exports nothing.
	 */
	private void exportSelectedResources() {
		ISelection selection = mViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			List<ContentHubViewEntry> selectedResources = ((IStructuredSelection) selection).toList();
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			DirectoryDialog dirDialog = new DirectoryDialog(shell, SWT.APPLICATION_MODAL);
			dirDialog.setFilterPath(mLastSelectedExportDirectory);
			dirDialog.setText(Messages.getString("ContentHubView.title_export_dialog"));
			String path = dirDialog.open();
			if (path != null) {
				mLastSelectedExportDirectory = path;
				exportResources(selectedResources, Paths.get(path));
			}
		}
	}

	/**
	 * Runs only when no project parent is known from the folder selection, for example with the
	 * root folder selected. The first selected entry whose project folder is a LIBRARY sets the
	 * flag and stops the loop; otherwise the flag is cleared.
	 */
	private void manageContentHubEntrySelected(ISelection selection) {
		if (mProjectParentFolder != null || selection.isEmpty() || !(selection instanceof IStructuredSelection)) {
			return;
		}
		
		for (Iterator<Object> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
			Object selectedItem = it.next();
			if (selectedItem instanceof ContentHubViewEntry) {
				ContentHubViewEntry entry = (ContentHubViewEntry) selectedItem;
				ContentHubFolderImpl projectParent = findProjectFolderFromContentHubViewEntry(entry.getViewPath(), mFolder);
				if (projectParent != null && projectParent.getProjectType() != null && projectParent.getProjectType().equals("LIBRARY")) {
					mIsAnyParentProjectTypeLibrary = true;
					return;
				}
			}
		}
		mIsAnyParentProjectTypeLibrary = false;
	}

	/**
	 * Descends into the first subfolder whose view path occurs inside the entry's view path and
	 * returns the first folder on that branch with a project type. Returns null for a null path, a
	 * folder without subfolders, or a branch that runs out without a project type.
	 */
	private ContentHubFolderImpl findProjectFolderFromContentHubViewEntry(String entryViewPath, ContentHubFolderImpl folder) {
		if (entryViewPath == null) {
			return null;
		}
		
		List<ContentHubFolderImpl> subFolders = folder.getFolders();
		if (subFolders != null) {
			for (ContentHubFolderImpl subFolder : subFolders) {
				if (entryViewPath.contains(subFolder.getViewPath())) {
					if (subFolder.getProjectType() != null) {
						return subFolder;
					}
					return findProjectFolderFromContentHubViewEntry(entryViewPath, subFolder);
				}
			}
		} 
		return null;
	}

	/**
	 * Re-selecting the folder already shown skips the reload. Any structured selection resets the
	 * root flag and reapplies disableView, while a null or empty selection keeps the current
	 * folder and still reloads it.
	 */
	private void manageFolderSelected(ISelection selection) {
		boolean refresh = true;
		mIsRootFolderSelected = false;
		if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {

			Object selected = ((IStructuredSelection) selection).getFirstElement();
			if (selected instanceof ContentHubFolderImpl) {
				if (selected == mFolder) {
					refresh = false;
				}
				ContentHubFolderImpl selectedFolder = (ContentHubFolderImpl) selected;
				setCurrentFolder(selectedFolder);
				
				// Set the current selected folder label
				if (selectedFolder.getGitPath() != null) {
					setCurrentFolderLabel(selectedFolder.getGitPath());
				} else {
					setCurrentFolderLabel(selectedFolder.getViewPath());
				}
			} else if (selected instanceof ContentHubRootFolderImpl) {
				// The root item is listed through its underlying folder, labelled with a single
				// backslash.
				setCurrentFolderLabel("\\");
				ContentHubRootFolderImpl rootFolder = (ContentHubRootFolderImpl) selected;
				setCurrentFolder(rootFolder.getRootFolder());
				mIsRootFolderSelected = true;
			} else {
				// no content hub folder selected
				IContentProvider contentProvider = getTreeViewer().getContentProvider();
				// -1 never matches a real count, so the next root update pushes a fresh child
				// count to the tree.
				if (contentProvider instanceof ContentHubViewLazyTreeContentProvider) {
					((ContentHubViewLazyTreeContentProvider) contentProvider).mUIChildCount = -1;
				}
				setCurrentFolderLabel(Messages.getString("Common.title_no_folders_selected"));
				setCurrentFolder(null);
			}

			disableView();
		}
		if (refresh) {
			// Refresh the tree
			refreshViewContents();
		}
	}

	/**
	 * Disables the whole tree when the current folder's git path is incomplete, so no request can
	 * go out without host, repo and branch.
	 */
	public void disableView() {
		boolean enabled = true;
		if (mFolder != null && mFolder.getGitPath() != null) {
			// The regex matches one backslash, so a path that starts with a backslash yields an
			// empty first element: \host\repo\branch splits into four elements and enables the
			// tree, while \host\repo gives three and disables it.
			String[] pathElements = mFolder.getGitPath().split("\\\\");
			// Same four-element rule as setGitContextInfo: the tree is enabled only when the git
			// path names host, repo and branch. Folders without a git path enable the tree.
			enabled = pathElements.length >= 4;
		}
		getTree().setEnabled(enabled);
	}

	/**
	 * Imports into the parent folder of the selected entry and passes the entry as the target, so
	 * the file dialog allows a single file that replaces that entry.
	 */
	private void importResourceFromContextMenu() {
		ISelection selection = mViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			ContentHubViewEntry entry = (ContentHubViewEntry) structuredSelection.getFirstElement();
			createImportDialog(Paths.get(entry.getPath()).getParent().toString(), entry);
		}
	}

	/**
	 * Builds one tree column per index. A width of 0 makes the column unmovable, so a hidden
	 * column stays where it is.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void initColumn(String columnNames[], Image columnImages[], Integer columnWidths[], int i) {
		TreeViewerColumn column = new TreeViewerColumn(this.getTreeViewer(), SWT.LEFT, i);
		column.getColumn().setImage(columnImages[i]);
		column.getColumn().setText(columnNames[i]);

		int width = columnWidths[i].intValue();
		column.getColumn().setWidth(width);

		column.getColumn().setMoveable(width > 0);

		// Use right-alignment for columns 1 and 4
		if (i == 1 || i == 4) {
			column.getColumn().setAlignment(SWT.RIGHT);
		}
		else {
			column.getColumn().setAlignment(SWT.LEFT);
		}

		// Add listener
		column.getColumn().addListener(SWT.Selection, mColumnsListener);
		// The same listener handles header clicks and resize/move events, so it must also
		// implement ControlListener for this cast.
		column.getColumn().addControlListener((ControlListener) mColumnsListener);

		// Each column gets its own label provider holding its index, which selects the text and
		// image in ContentHubTreeColumns.
		column.setLabelProvider(new DelegatingStyledCellLabelProvider(new ContentHubViewLabelProvider(i)));
	}

	/**
	 * Creates every action with its icon and text and sets its initial enablement. The toggle
	 * actions write their flag and call refreshView, so the provider reloads with the new filter.
	 */
	@Override
	protected void makeActions() {
		super.makeActions();
		
		mActionRefreshView = new RefreshAction() {
			@Override
			public void run() {
				refreshView();
			}
		};

		mActionShowDeletedOverlayResources = new Action() {
			@Override
			public int getStyle() {
				return AS_CHECK_BOX;
			}

			@Override
			public void run() {				
				// The flag is read by filterResourcesUsingToggles during the reload that
				// refreshView triggers.
				mShowDeletedResources = isChecked();
				refreshView();
			}

		};
		mActionShowDeletedOverlayResources.setToolTipText(Messages.getString("ContentHubView.ac_show_deleted_tooltip"));
		mActionShowDeletedOverlayResources.setImageDescriptor(getImageDescriptor("icons/contenthub_view/trash.png"));
		mActionShowDeletedOverlayResources.setChecked(false);
		mActionShowDeletedOverlayResources.setEnabled(true);

		mActionOfflineMode = new Action() {
			@Override
			public int getStyle() {
				return AS_CHECK_BOX;
			}

			@Override
			public void run() {
				// Going offline switches subfolder listing on; going online switches the pristine
				// toggle off. Both this view and the folder view are refreshed because the cache's
				// mode changes what both show.
				ContentHubViewCache.INSTANCE.enableOfflineMode(isChecked());
				if (!isChecked()) {
					mActionShowPristineResources.setChecked(false);
					mShowPristineResources = false;
				} else {
					mActionShowSubfoldersResources.setChecked(true);
					mShowSubfoldersResources = true;
				}
				refreshView();
				updateUI();
				tryToRefreshFoldersView();
			}
		};
		mActionOfflineMode.setToolTipText(
				Messages.getString("ContentHubView.static_token_work_offline_text") + " - " +
				Messages.getString("ContentHubView.ac_offline_mode_tooltip"));
		mActionOfflineMode.setImageDescriptor(getImageDescriptor("icons/contenthub_view/offline-mode.png"));
		mActionOfflineMode.setChecked(false);
		mActionOfflineMode.setEnabled(true);
		
		mActionShowSubfoldersResources = new Action() {
			@Override
			public int getStyle() {
				return AS_CHECK_BOX;
			}

			@Override
			public void run() {
				mShowSubfoldersResources = isChecked();
				mShowPristineResources = false;
				mActionShowPristineResources.setChecked(false);				
				refreshView();
			}

		};
		mActionShowSubfoldersResources.setToolTipText(Messages.getString("ContentHubView.ac_show_all_subfolder_resources_tooltip"));
		mActionShowSubfoldersResources.setImageDescriptor(getImageDescriptor("icons/contenthub_view/sort.png"));
		mActionShowSubfoldersResources.setChecked(mShowSubfoldersResources);
		mActionShowSubfoldersResources.setEnabled(true);

		mActionShowPristineResources = new Action() {
			@Override
			public int getStyle() {
				return AS_CHECK_BOX;
			}

			@Override
			public void run() {				
				mShowPristineResources = isChecked();
				mActionShowSubfoldersResources.setChecked(false);
				mShowSubfoldersResources = false;
				refreshView();
			}

		};
		mActionShowPristineResources.setToolTipText(Messages.getString("ContentHubView.ac_show_pristine_tooltip"));
		mActionShowPristineResources.setImageDescriptor(getImageDescriptor("icons/contenthub_view/document-outline.png"));
		mActionShowPristineResources.setChecked(false);
		mActionShowPristineResources.setEnabled(true);

		mActionShowVersions = new Action() {
			@Override
			public int getStyle() {
				return AS_CHECK_BOX;
			}

			@Override
			public void run() {				
				mShowVersions = isChecked();
				refreshView();
			}

		};
		mActionShowVersions.setToolTipText(Messages.getString("ContentHubView.ac_show_versions_tooltip"));
		mActionShowVersions.setImageDescriptor(getImageDescriptor("icons/contenthub_view/clock-outline-big.png"));
		mActionShowVersions.setChecked(false);
		mActionShowVersions.setEnabled(true);

		mActionExportResource = new Action() {
			@Override
			public void run() {				
				exportSelectedResources();
			}

		};
		mActionExportResource.setText(Messages.getString("ContentHubView.ac_export_resource_text"));
		mActionExportResource.setToolTipText(Messages.getString("ContentHubView.ac_export_resource_tooltip"));
		mActionExportResource.setImageDescriptor(getImageDescriptor("icons/contenthub_view/export.png"));
		mActionExportResource.setEnabled(false);

		mActionImportResourceFromToolbar = new Action() {
			@Override
			public void run() {				
				// Toolbar import targets the current folder with no entry, so the file dialog
				// allows several files.
				createImportDialog(mFolder.getViewPath(), null);
			}
		};
		mActionImportResourceFromToolbar.setToolTipText(Messages.getString("ContentHubView.ac_import_resource_tooltip"));
		mActionImportResourceFromToolbar.setImageDescriptor(getImageDescriptor("icons/contenthub_view/import.png"));
		mActionImportResourceFromToolbar.setEnabled(true);
		
		mActionImportResourceFromContextMenu = new Action() {
			@Override
			public void run() {				
				importResourceFromContextMenu();
				// Refresh runs once the import dialog loop has finished, so the list shows what
				// was actually imported.
				refreshView();
			}
		};
		mActionImportResourceFromContextMenu.setText(Messages.getString("ContentHubView.ac_import_resource_text"));
		mActionImportResourceFromContextMenu.setImageDescriptor(getImageDescriptor("icons/contenthub_view/import-file.png"));
		mActionImportResourceFromContextMenu.setEnabled(true);

		mActionLockResource = new Action() {
			@Override
			public void run() {				
				lockSelectedResource();
				refreshView();
			}
		};
		mActionLockResource.setText(Messages.getString("ContentHubView.ac_lock_resource_text"));
		mActionLockResource.setToolTipText(Messages.getString("ContentHubView.ac_lock_resource_tooltip"));
		mActionLockResource.setImageDescriptor(getImageDescriptor("icons/contenthub_view/padlock.png"));
		mActionLockResource.setEnabled(false);

		mActionUnlockResource = new Action() {
			@Override
			public void run() {				
				unlockSelectedResource(false);
				refreshView();
			}
		};
		mActionUnlockResource.setText(Messages.getString("ContentHubView.ac_unlock_resource_text"));
		mActionUnlockResource.setToolTipText(Messages.getString("ContentHubView.ac_unlock_resource_tooltip"));
		mActionUnlockResource.setImageDescriptor(getImageDescriptor("icons/contenthub_view/unlock.png"));
		mActionUnlockResource.setEnabled(false);

		mActionDeleteResource = new Action() {
			@Override
			public void run() {				
				deleteSelectedResource();
				refreshView();
			}
		};
		mActionDeleteResource.setText(Messages.getString("ContentHubView.ac_delete_resource_text"));
		mActionDeleteResource.setToolTipText(Messages.getString("ContentHubView.ac_delete_resource_tooltip"));
		mActionDeleteResource.setImageDescriptor(getImageDescriptor("icons/contenthub_view/close.png"));
		mActionDeleteResource.setEnabled(false);

		mActionAssignTo = new Action() {
			@Override
			public void run() {				
				manageAssignToAction();
			}
		};
		mActionAssignTo.setText(Messages.getString("ContentHubView.ac_assign_to_text"));
		mActionAssignTo.setToolTipText(Messages.getString("ContentHubView.ac_assign_to_tooltip"));
		mActionAssignTo.setImageDescriptor(getImageDescriptor("icons/contenthub_view/users.png"));
		mActionAssignTo.setEnabled(false);

		mActionSetActiveVersion = new Action() {
			@Override
			public void run() {
				setActiveVersionForSelectedResources();
			}
		};
		mActionSetActiveVersion.setText(Messages.getString("ContentHubView.ac_set_active_version_text"));
		mActionSetActiveVersion.setEnabled(false);

		mActionSetState = new Action() {
			@Override
			public void run() {
				setStateForSelectedResources();
			}
		};
		mActionSetState.setText(Messages.getString("ContentHubView.ac_set_state_text"));
		mActionSetState.setEnabled(false);

		mActionCompareResources = new Action() {
			@Override
			public void run() {
				compareSelectedResources();
			}
		};
		mActionCompareResources.setText(Messages.getString("ContentHubView.ac_compare_resources_text"));
		mActionCompareResources.setEnabled(false);

		mActionCompareWithPristineParent = new Action() {
			@Override
			public void run() {
				compareSelectedResourceWithPristineParent();
			}
		};
		mActionCompareWithPristineParent.setText(Messages.getString("ContentHubView.ac_compare_resources_with_pristine_parent_version_text"));
		mActionCompareWithPristineParent.setEnabled(false);

		mActionCompareWithOverlayParent = new Action() {
			@Override
			public void run() {
				compareSelectedResourceWithOverlayParent();
			}
		};
		mActionCompareWithOverlayParent.setText(Messages.getString("ContentHubView.ac_compare_resources_with_overlay_parent_version_text"));
		mActionCompareWithOverlayParent.setEnabled(false);

		mActionConflictKeepCHVersion = new Action() {
			@Override
			public void run() {
				resolveConflictKeepOverlayResource();
			}
		};
		mActionConflictKeepCHVersion.setText(Messages.getString("ContentHubView.ac_conflict_keep_ch_version_text"));
		mActionConflictKeepCHVersion.setEnabled(true);

		mActionConflictKeepVCSVersion = new Action() {
			@Override
			public void run() {
				// Keeping the VCS or M/TEXT DB version is an unlock in conflict mode, which shows
				// the conflict wording and state markers in its dialogs.
				unlockSelectedResource(true);
				refreshView();
			}
		};
		mActionConflictKeepVCSVersion.setEnabled(true);

		mActionConflictUseDiffEditor = new Action() {
			@Override
			public void run() {
				resolveConflictUseDiffEditor();
			}
		};
		mActionConflictUseDiffEditor.setText(Messages.getString("ContentHubView.ac_conflict_use_diff_editor_text"));
		mActionConflictUseDiffEditor.setEnabled(true);
				
	}

	/**
	 * Derives every action's enablement from the current selection. For example, one selected
	 * overlay text resource with a pristine parent enables export, unlock, assign, set state and
	 * compare-with-pristine-parent, but not lock or delete.
	 */
	@Override
	protected void updateUI() {
		super.updateUI();

		boolean containsPristine = false;
		boolean containsOverlay = false;
		boolean containsDeleted = false;
		boolean containsVersion = false;
		boolean containsBinaryResource = false;
		boolean resourceSelected = false;
		// Starts true so that isDeletedOnly ends true only when every selected resource is
		// DELETED; delete also needs a non-empty selection.
		boolean isDeletedOnly = true;
		boolean oneSelectedOnly = false;
		boolean twoSelectedOnly = false;
		// Import from the context menu needs only a current folder and a single selected entry.
		boolean contentHubFolderSelected = mFolder != null;
		boolean hasPristineParent = false;
		boolean hasOverlayParent = false;
		
		List<ContentHubResource> selectedResources = new ArrayList<>();
		if (mViewer.getSelection() instanceof IStructuredSelection) {
			selectedResources.addAll(((IStructuredSelection) mViewer.getSelection()).toList());
			oneSelectedOnly = (selectedResources.size() == 1);
			twoSelectedOnly = (selectedResources.size() == 2);
			resourceSelected = !selectedResources.isEmpty();
		}
		
		for (ContentHubResource selectedResource : selectedResources) {
			if (ResourceType.fromFilename(selectedResource.getName()).isBinary()) {
				containsBinaryResource = true;
			}
			
			if (State.DELETED.equals(selectedResource.getState())) {
				containsDeleted = true;
			} else {
				isDeletedOnly = false;
			}
			
			if (selectedResource.isOverlaid()) {
				containsOverlay = true;
			} else {
				containsPristine = true;
			}
			
			if (selectedResource.isVersion()) {
				containsVersion = true;
			}
			
			// Both parent flags are overwritten on each pass, so they describe the last resource
			// in the selection; they are only used together with oneSelectedOnly.
			hasOverlayParent = hasResourceOverlayParent(selectedResource);
			hasPristineParent = hasResourcePristineParent(selectedResource);
		}
		
		mActionExportResource.setEnabled(resourceSelected);
		mActionImportResourceFromToolbar.setEnabled(contentHubFolderSelected && mProjectParentFolder != null);
		mActionImportResourceFromContextMenu.setEnabled(contentHubFolderSelected && oneSelectedOnly);
		// Lock applies only to pristine, non-deleted, non-version resources; unlock and assign
		// only to overlay ones; delete only to overlay non-version resources that are all already
		// DELETED.
		mActionLockResource.setEnabled(resourceSelected && !containsOverlay && !containsDeleted && !containsVersion);
		mActionUnlockResource.setEnabled(resourceSelected && !containsPristine && !containsDeleted && !containsVersion);
		mActionDeleteResource.setEnabled(resourceSelected && !containsPristine && !containsVersion && isDeletedOnly);
		mActionAssignTo.setEnabled(resourceSelected && !containsPristine && !containsVersion && !containsDeleted);
		mActionSetActiveVersion.setEnabled(oneSelectedOnly && containsVersion && containsOverlay);
		// Set state does not require a selection; with nothing selected the action returns without
		// doing anything.
		mActionSetState.setEnabled(!containsVersion && !containsPristine);
		// Comparing needs exactly two non-binary resources, because the compare editor treats both
		// sides as text.
		mActionCompareResources.setEnabled(twoSelectedOnly && !containsBinaryResource);
		mActionCompareWithPristineParent.setEnabled(oneSelectedOnly && containsOverlay && hasPristineParent && !containsBinaryResource);
		mActionCompareWithOverlayParent.setEnabled(oneSelectedOnly && containsOverlay && hasOverlayParent && !containsBinaryResource);
		
		// show pristine is disabled in offline mode
		mActionShowPristineResources.setEnabled(!ContentHubViewCache.INSTANCE.isOfflineMode());

		// conflict actions
		mActionConflictUseDiffEditor.setEnabled(!ContentHubViewCache.INSTANCE.isOfflineMode());
		
		// offline mode
		mActionOfflineMode.setChecked(ContentHubViewCache.INSTANCE.isOfflineMode());
		// reset incompatible checkboxes
		if (ContentHubViewCache.INSTANCE.isOfflineMode()) {
			// Pristine resources are not listed offline, so the toggle is forced off to keep the
			// checkbox and the flag in step with that.
			mActionShowPristineResources.setChecked(false);
			mShowPristineResources = false;
		}
	}

	/**
	 * Needs a current folder. The text fills the placeholder in the conflict dialog and menu
	 * labels.
	 */
	private String getVcsOrMtextDbText() {
		return getCurrentFolder().getGitPath() != null ? "VCS" : "M/TEXT DB";
	}

	/**
	 * After confirmation, each selected resource has its conflict state reset and its related
	 * resources handled, one resource at a time.
	 */
	private void resolveConflictKeepOverlayResource() {
		
		ISelection selection = mViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageBox infoDialog = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
			infoDialog.setText(Messages.getString("ContentHubView.keep_contenthub_version_dialog_title"));
			infoDialog.setMessage(Messages.getString("ContentHubView.keep_contenthub_version_dialog_text"));

			if (infoDialog.open() != SWT.CANCEL) {
								
				List<ContentHubResource> selectedResources = ((IStructuredSelection) selection).toList();

				for (ContentHubResource conflictedResource : selectedResources) {		
					setResourceStateToModify(conflictedResource);

					handleRelatedResourcesAfterConflictResolution(conflictedResource);
				}
			}
		}
	}
	
	/**
	 * Related resources are those in the same folder named after the main resource. If more than
	 * one related overlay resource is still in conflict, the method returns at once; otherwise it
	 * offers to reset blocked ones, offers to lock pristine ones that have no overlay counterpart,
	 * and refreshes.
	 */
	private void handleRelatedResourcesAfterConflictResolution(ContentHubResource conflictedResource) {
		
		String folderPath = ContentHubViewEntry.getParentFolderPathFromResourcePath(
				ContentHubViewEntry.getPathWithoutRoot(conflictedResource.getPath()));
		
		// Versions are excluded so only the current resources take part in the matching.
		List<ContentHubResource> folderResources = getFolderResources(folderPath, false);
		
		List<ContentHubResource> overlayRelatedResources = getMainAndRelatedResourcesFromResources(
				conflictedResource, folderResources, true).stream()
				.filter(or -> or.getState() != State.DELETED)
				.collect(Collectors.toList());
		
		List<ContentHubResource> pristineRelatedResources = getMainAndRelatedResourcesFromResources(
				conflictedResource,	folderResources, false).stream()
				.filter(pr -> overlayRelatedResources.stream().noneMatch(or -> or.getPath().equals(pr.getPath())))
				.collect(Collectors.toList());
		
		boolean containsMoreConflictedResources = overlayRelatedResources.stream().filter(r ->
				r.getState() == State.CONFLICT_PUBLISH || r.getState() == State.CONFLICT_UNLOCK).count() > 1;
		
		if (containsMoreConflictedResources) {
			return;
		}
				
		openBlockedRelatedResourcesDialog(conflictedResource, overlayRelatedResources);
		openLockRelatedResourcesAfterConflictDialog(pristineRelatedResources);
		
		refreshView();
	}

	private void openLockRelatedResourcesAfterConflictDialog(List<ContentHubResource> pristineRelatedResources) {
		if (!pristineRelatedResources.isEmpty()) {
			
			// All pristine related resources start checked; after a cancel the list is empty and
			// nothing is locked.
			Collection<ContentHubResource> selectedResources = createSelectResourcesDialog(pristineRelatedResources, pristineRelatedResources,
					Messages.getString("ContentHubView.select_resources_dialog_lock_after_conflict_resolution_text"),
					Messages.getString("ContentHubView.select_resources_dialog_lock_after_conflict_resolution_title"),
					false, false, false);
			
			ContentHubViewLazyTreeContentProvider lazyProvider = ((ContentHubViewLazyTreeContentProvider) mViewer.getContentProvider());
			
			// Resources whose lock fails are offered again through manageFailedLockedResources.
			List<ContentHubResource> failedLockedResources = lockResources(lazyProvider, selectedResources);
			manageFailedLockedResources(failedLockedResources);
		}
	}

	/**
	 * Opens a compare editor with the local overlay content on the left and the pristine version
	 * fetched from the server on the right. Both must be available; otherwise an error dialog
	 * names the path.
	 */
	private void resolveConflictUseDiffEditor() {
		
		ISelection selection = mViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			Object selectedElement = ((IStructuredSelection) selection).getFirstElement();
			if (selectedElement instanceof ContentHubViewEntry) {
				ContentHubViewEntry selectedResource = (ContentHubViewEntry) selectedElement;
	
				TaskContentHubOperationData taskData = new TaskContentHubOperationData();
				taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.GET_PRISTINE_RESOURCE_WITH_CONTENT.getRequestTypeId());
				setGitContextInfo(taskData); // will always return true here if all steps before have not failed
				taskData.setResourcePath(selectedResource.getViewPath());
				TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskData, false);
	
				byte[] resourceContent = getResourceContent(selectedResource);
				if (resourceContent == null) {
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					String message = Messages.format("ContentHubView.content_error", selectedResource.getViewPath());
					Log.error(message);
					MessageDialog.openError(shell, DEFAULT_ERROR_TITLE, message);
					return;
				}
				if (result != null && !result.getResources().isEmpty()) {
					openNewCompareEditor(resourceContent, result.getResourceContent(),
							selectedResource, result.getResources().get(0));
				} else {
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					String message = Messages.format("ContentHubView.pristine_resource_error", selectedResource.getViewPath());
					Log.error(message);
					MessageDialog.openError(shell, DEFAULT_ERROR_TITLE, message);
				}
			}
		}
	}
	
	/**
	 * Both the id and the version of the pristine parent must be set; one without the other counts
	 * as no parent.
	 */
	private static boolean hasResourcePristineParent(ContentHubResource selectedResource) {
		if (selectedResource.getResourceParent() != null) {
			if (selectedResource.getResourceParent().getPristineParentId() != null 
					&& selectedResource.getResourceParent().getPristineParentVersion() != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Quietly does nothing without an active window or page; otherwise refreshes the folder tree
	 * when the folder view is open.
	 */
	private static void tryToRefreshFoldersView() {
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (activeWorkbenchWindow == null) {
			return;
		}
		IWorkbenchPage page = activeWorkbenchWindow.getActivePage();
		if (page == null) {
			return;
		}	
		
		IViewPart folderView = page.findView("de.dorrevia.mtext.workbench.controlcenter.views.FolderView");
		if (folderView instanceof FolderView) {
			((FolderView)folderView).refreshFolderTree(false, false, true);
		}		
	}
	
	/**
	 * Both the id and the version of the overlay parent must be set.
	 */
	private static boolean hasResourceOverlayParent(ContentHubResource selectedResource) {
		if (selectedResource.getResourceParent() != null) {
			if (selectedResource.getResourceParent().getOverlayParentId() != null 
					&& selectedResource.getResourceParent().getOverlayParentVersion() != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares the selected resource with its overlay parent's blob. The right side is a
	 * placeholder resource with the selected path and name but the parent's id and version, marked
	 * as overlay, so its label and any save use the parent's id and version.
	 */
	private void compareSelectedResourceWithOverlayParent() {
		ISelection selection = mViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			Object selectedElement = ((IStructuredSelection) selection).getFirstElement();
			if (selectedElement instanceof ContentHubViewEntry) {
				ContentHubViewEntry selectedResource = (ContentHubViewEntry) selectedElement;
				if (selectedResource.getResourceParent().getOverlayParentId() == null 
						|| selectedResource.getResourceParent().getOverlayParentVersion() == null) {
					return;
				}
				byte[] resourceContent = getResourceContent(selectedResource);
				
				ContentHubResourceBlob resourceOverlayParentBlob = getOverlayResourceBlob(selectedResource.getResourceParent().getOverlayParentId(),
						selectedResource.getResourceParent().getOverlayParentVersion());
				if (resourceOverlayParentBlob != null) {
					byte[] resourceOverlayParentContent = resourceOverlayParentBlob.getResourceContent();
					
					ContentHubResource resourceOverlayParent = createDumbContentHubResource(selectedResource.getViewPath(), 
							selectedResource.getName(), selectedResource.getResourceParent().getOverlayParentId(), 
							selectedResource.getResourceParent().getOverlayParentVersion(), true);
		
					openNewCompareEditor(resourceContent, resourceOverlayParentContent,
							selectedResource, resourceOverlayParent);
				} else {
					createNoBlobErrorDialog(selectedResource.getViewPath());
				}
			}
		}
	}

	/**
	 * Same flow as the overlay-parent compare, except the parent content comes from
	 * GET_RESOURCE_PRISTINE_PARENT_CONTENT. The placeholder is also marked as overlay, so its side
	 * is editable in the compare editor.
	 */
	private void compareSelectedResourceWithPristineParent() {
		ISelection selection = mViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			Object selectedElement = ((IStructuredSelection) selection).getFirstElement();
			if (selectedElement instanceof ContentHubViewEntry) {
				ContentHubViewEntry selectedResource = (ContentHubViewEntry) selectedElement;
				if (selectedResource.getResourceParent().getPristineParentId() == null 
						|| selectedResource.getResourceParent().getPristineParentVersion() == null) {
					return;
				}
				byte[] resourceContent = getResourceContent(selectedResource);
				
				byte[] resourcePristineParentContent = getPristineParentContent(selectedResource.getViewPath(),
						selectedResource.getResourceParent().getPristineParentId(), 
						selectedResource.getResourceParent().getPristineParentVersion());
				
				ContentHubResource resourcePristineParent = createDumbContentHubResource(selectedResource.getViewPath(), 
						selectedResource.getName(), selectedResource.getResourceParent().getPristineParentId(), 
						selectedResource.getResourceParent().getPristineParentVersion(), true);
	
				openNewCompareEditor(resourceContent, resourcePristineParentContent,
						selectedResource, resourcePristineParent);
			}
		}
	}
	
	/**
	 * Returns an empty array when the server gives no result, so the compare editor opens with an
	 * empty right side.
	 */
	private byte[] getPristineParentContent(String pristineParentPath, long pristineParentId, long pristineParentVersion) {
		TaskContentHubOperationData taskData = new TaskContentHubOperationData();
		taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.GET_RESOURCE_PRISTINE_PARENT_CONTENT.getRequestTypeId());
		setGitContextInfo(taskData);
		taskData.setResourcePath(pristineParentPath);
		taskData.setResourceId(pristineParentId);
		taskData.setResourceVersion(pristineParentVersion);
		TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskData, false);
		return result == null ? new byte[0] : result.getResourceContent();
	}

	/**
	 * Only the first selected entry is used. The warning names its active version, and after OK
	 * that version is sent as the one to activate for the entry's path.
	 */
	private void setActiveVersionForSelectedResources() {
		
		ISelection selection = mViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			ContentHubViewEntry entry = (ContentHubViewEntry) ((IStructuredSelection) selection).getFirstElement();
			
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageBox warningDialog = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
			warningDialog.setText(Messages.getString("ContentHubView.create_a_new_version_dialog_title"));
			warningDialog.setMessage(Messages.format("ContentHubView.create_a_new_version_dialog_warning_text", entry.getActiveVersion()));

			
			if (warningDialog.open() == SWT.CANCEL) {
				return;
			}
			
			TaskContentHubOperationData taskData = new TaskContentHubOperationData();
			taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.SET_ACTIVE_VERSION.getRequestTypeId());
			setGitContextInfo(taskData); // will always return true here if all steps before have not failed
			taskData.setResourcePath(entry.getViewPath());
			taskData.setResourceVersion(entry.getActiveVersion());
			mServerCommunication.executeContentHubTask(taskData, true);
		}
	}

	/**
	 * Selection order gives left and right. If either content is missing, the error names the
	 * first missing path and no editor opens.
	 */
	private void compareSelectedResources() {
		
		ISelection selection = mViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			List<ContentHubViewEntry> selectedResources = ((IStructuredSelection) selection).toList();
			if (selectedResources.size() != 2) {
				return;
			}
			
			ContentHubViewEntry leftEntry = selectedResources.get(0);
			ContentHubViewEntry rightEntry = selectedResources.get(1);
			
			byte[] leftContent = getResourceContent(leftEntry);				
			byte[] rightContent = getResourceContent(rightEntry);
			if (leftContent == null || rightContent == null) {
				createNoBlobErrorDialog(leftContent == null ? leftEntry.getViewPath() : rightEntry.getViewPath());
				return;
			}

			openNewCompareEditor(leftContent, rightContent, leftEntry, rightEntry);
		}
	}

	/**
	 * The chosen state name is converted once and sent with one SET_RESOURCE_STATE task per
	 * selected entry.
	 */
	private void setStateForSelectedResources() {
		
		ISelection selection = mViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			List<ContentHubViewEntry> selectedResources = ((IStructuredSelection) selection).toList();
			
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, new LabelProvider());
			dialog.setElements(ContentHubViewPropertySource.getStateValues());
			dialog.setMultipleSelection(false);
			dialog.setTitle(Messages.getString("ContentHubView.select_state_dialog_title"));
			dialog.setMessage(Messages.getString("ContentHubView.select_state_dialog_message"));
			
			int open = dialog.open();
			if (open == Dialog.OK) {
				final String state = String.valueOf(dialog.getFirstResult());
				for (ContentHubViewEntry entry : selectedResources) {
					TaskContentHubOperationData taskData = new TaskContentHubOperationData();
					taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.SET_RESOURCE_STATE.getRequestTypeId());
					setGitContextInfo(taskData); // will always return true here if all steps before have not failed
					taskData.setState(ContentHubViewStateConverter.getState(state));
					taskData.setResourcePath(entry.getViewPath());
					taskData.setResourceId(entry.getId());
					taskData.setResourceVersion(entry.getActiveVersion());
					mServerCommunication.executeContentHubTask(taskData, true);
				}
			}
		}
	}

	/**
	 * All selected resources start checked, and each one still checked is deleted by id; a
	 * cancelled dialog returns an empty list, so nothing is deleted.
	 */
	private void deleteSelectedResource() {

		// get the selected resource
		ISelection selection = mViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {

			List<ContentHubResource> selectedResources = ((IStructuredSelection) selection)
					.toList();

			Collection<ContentHubResource> selectedResourcesFromDialog = createSelectResourcesDialog(selectedResources,
					selectedResources, Messages.getString("ContentHubView.delete_resource_in_trash_dialog_message"),
					Messages.getString("ContentHubView.delete_resource_in_trash_dialog_title"), true, false, false);

			for (ContentHubResource contentHubResource : selectedResourcesFromDialog) {
				TaskContentHubOperationData taskData = new TaskContentHubOperationData();
				taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.DELETE_RESOURCE.getRequestTypeId());
				setGitContextInfo(taskData);
				taskData.setResourceId(contentHubResource.getId());
				mServerCommunication.executeContentHubTask(taskData, false);
			}
		}
	}

	private static ContentHubResource createDumbContentHubResource(String path, String name, long id, long version, boolean overlaid) {
		ContentHubResource contentHubResource = new ContentHubResource();
		contentHubResource.setPath(path);
		contentHubResource.setName(name);
		contentHubResource.setId(id);
		contentHubResource.setActiveVersion(version);
		contentHubResource.setOverlaid(overlaid);
		return contentHubResource;
	}
	
	/**
	 * The configuration allows edits on both sides, but each compare item still reports itself
	 * editable only when its resource is an overlay.
	 */
	private void openNewCompareEditor(byte[] leftContent, byte[] rightContent,
			ContentHubResource leftResource, ContentHubResource rightResource) {
		CompareConfiguration compareConfiguration = new CompareConfiguration();
		compareConfiguration.setLeftLabel(getCompareInputTitle(leftResource));
		compareConfiguration.setRightLabel(getCompareInputTitle(rightResource));
		compareConfiguration.setLeftEditable(true);
		compareConfiguration.setRightEditable(true);
		ContentHubViewCompareInput ci = new ContentHubViewCompareInput(
				ContentHubViewEntry.getPathWithoutRoot(leftResource.getPath()), leftContent,
				ContentHubViewEntry.getPathWithoutRoot(rightResource.getPath()), rightContent,
				leftResource, rightResource,
				compareConfiguration);
		
		ci.setTitle(getCompareEditorTitle(leftResource, rightResource));
		CompareUI.openCompareEditor(ci);
	}

	/**
	 * Finds the main resource of the given one among resources, then returns that main resource
	 * followed by every resource in its folder named as related to it, all restricted to the
	 * requested overlay flag.
	 */
	private List<ContentHubResource> getMainAndRelatedResourcesFromResources(ContentHubResource resource,
			List<ContentHubResource> resources, boolean overlaid) {
		ContentHubViewLazyTreeContentProvider lazyProvider = ((ContentHubViewLazyTreeContentProvider) mViewer.getContentProvider());
		ContentHubResource mainResource = lazyProvider.getMainResourceFromRelatedResource(resource, resources, overlaid);
		
		
		return lazyProvider.getRelatedResourceForMainResource(mainResource, resources, overlaid).collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Example in database mode: Resource [id 1, ver 2] vs [id 5, ver 1].
	 */
	private String getCompareEditorTitle(ContentHubResource left, ContentHubResource right) {
		StringBuilder sb = new StringBuilder();
		sb.append("Resource ");
		if (mFolder.getGitPath() != null) {
			sb.append(getGitModeCompareEditorTitle(left, right));
		} else {
			sb.append(getDBModeCompareEditorTitle(left, right));
		}
		return sb.toString();
	}

	/**
	 * Returns the label of one side of the compare editor.
	 */
	private String getCompareInputTitle(ContentHubResource resource) {
		// Git mode is chosen by the current folder, not by the resource, so mFolder must be set.
		StringBuilder sb = new StringBuilder();
		if (mFolder.getGitPath() != null) {
			sb.append(getGitModeCompareInputTitle(resource));
		} else {
			sb.append(getDBModeCompareInputTitle(resource));
		}
		return sb.toString();
	}

	private static String getDBModeCompareEditorTitle(ContentHubResource left, ContentHubResource right) {
		StringBuilder sb = new StringBuilder();
		sb.append(getResourceIdVersionLabel(left.getId(), left.getActiveVersion()));
		sb.append(" vs ");
		sb.append(getResourceIdVersionLabel(right.getId(), right.getActiveVersion()));
		return sb.toString();
	}

	/**
	 * Example: x.txt (In Content Hub DB: id 5, ver 2) (editable) for an overlay resource, and (In
	 * M/TEXT DB: ...) (read-only) otherwise.
	 */
	private static String getDBModeCompareInputTitle(ContentHubResource resource) {
		StringBuilder sb = new StringBuilder();
        sb.append(resource.getName());
		if (resource.isOverlaid()) {
			sb.append(" (In Content Hub DB: id ");
			sb.append(resource.getId());
			sb.append(", ver ");
			sb.append(resource.getActiveVersion());
			sb.append(") (editable)");
		} else {
			sb.append(" (In M/TEXT DB: id ");
			sb.append(resource.getId());
			sb.append(", ver ");
			sb.append(resource.getActiveVersion());
			sb.append(") (read-only)");
		}
		return sb.toString();
	}
	
	/**
	 * A pristine side is shown by the first seven characters of its content hash, an overlay side
	 * by id and version; example: in DB [id 7, ver 2] vs Git [content hash 0123456].
	 */
	private static String getGitModeCompareEditorTitle(ContentHubResource left, ContentHubResource right) {
		StringBuilder sb = new StringBuilder();
		if (!left.isOverlaid()) {
			sb.append("in Git [content hash ");
			sb.append(left.getContentHash().substring(0, 7));
			sb.append("]");
		} else {
			sb.append("in DB [id ");
			sb.append(left.getId());
			sb.append(", ver ");
			sb.append(left.getActiveVersion());
			sb.append("]");
		}
		sb.append(" vs ");
		if (!right.isOverlaid()) {
			sb.append("Git [content hash ");
			sb.append(right.getContentHash().substring(0, 7));
			sb.append("]");
		} else {
			sb.append("DB [id ");
			sb.append(right.getId());
			sb.append(", ver");
			sb.append(right.getActiveVersion());
			sb.append("]");
		}
		return sb.toString();
	}
	
	/**
	 * The pristine side names host, repo and branch from elements 1 to 3 of the split git path, so
	 * it relies on the same four-element layout that setGitContextInfo checks.
	 */
	private String getGitModeCompareInputTitle(ContentHubResource resource) {
		StringBuilder sb = new StringBuilder();
		if (resource.isOverlaid()) {
			sb.append(resource.getName());
			sb.append(" (In Content Hub DB: id ");
			sb.append(resource.getId());
			sb.append(", ver ");
			sb.append(resource.getActiveVersion());
			sb.append(", content hash ");
			sb.append(resource.getContentHash().substring(0, 7));
			sb.append(") (editable)");
		} else {
			sb.append(resource.getName());
			sb.append(" (In Git: ");
			
			String[] pathElements = mFolder.getGitPath().split("\\\\");
			sb.append(pathElements[1]);
			sb.append(" / ");
			sb.append(pathElements[2]);
			sb.append(" / ");
			sb.append(pathElements[3]);
			sb.append(", content hash ");
			sb.append(resource.getContentHash().substring(0, 7));
			sb.append(") (read-only)");
		}
		return sb.toString();
	}

	/** Refresh the contents of the view */
	protected void refreshViewContents() {
		// The description update and the new input run through CommonPlugin.syncExec because they
		// touch widgets, while callers such as activeDescriptorUpdatedInternal may run on another
		// thread.
		Runnable r = () -> {
			// Refresh the content description with the current folder name
			StringBuffer s = new StringBuffer(Messages.getString("Common.title_folders"));
			String folderLabel = getCurrentFolderLabel();
			if (folderLabel == null) {
				s.append(Messages.getString("Common.title_no_folders_selected"));
			}
			else {
				s.append(folderLabel);
			}
			setContentDescription(s.toString());

			// Prepare the resources list
			refreshResourceListInternal();
		};
		CommonPlugin.syncExec(r);
	}

	/** @return the columns layout of the table. */
	@Override
	protected AbstractViewColumns getColumns() {
		// Created on first use, because initColumns and addListeners both ask for the columns.
		if (mColumns == null) {
			mColumns = new ContentHubTreeColumns();
		}
		return mColumns;
	}

	/**
	 * A change of descriptor needs no action here; only the move to DISCONNECTED in
	 * activeDescriptorUpdatedInternal clears the view.
	 */
	@Override
	protected void activeDescriptorChangedInternal(IServerDescriptor activeServerDescriptor) {

	}

	@Override
	protected void activeDescriptorUpdatedInternal(IServerDescriptor activeServerDescriptor) {
		// Reset the data if the active descriptor turns to state DISCONNECTED
		if (activeServerDescriptor != null
				&& activeServerDescriptor.getState() == IServerDescriptor.ServerState.DISCONNECTED) {
			resetCurrentFolder();
			refreshViewContents();
		}
	}

	/**
	 * Sets the current folder.
	 * 
	 * @param folder the current folder.
	 */
	protected void setCurrentFolder(ContentHubFolderImpl folder) {
		// Besides storing the folder, finds the project parent: the folder itself when it has a
		// project type, otherwise the nearest ancestor with one. The library flag follows that
		// folder's project type.
		mFolder = folder;
		
		if (folder == null) {
			mProjectParentFolder = folder;
			mIsAnyParentProjectTypeLibrary = false;
		} else {
			if (folder.getProjectType() != null) {
				mProjectParentFolder = folder;
				mIsAnyParentProjectTypeLibrary = folder.getProjectType().equals("LIBRARY");
			} else {
				tryToFindProjectParent((ContentHubFolderImpl) folder.getParent());
			}
		}
	}
	
	/**
	 * Repeats the file dialog until the user cancels or an import succeeds, so after unsupported
	 * files or a failed import the user picks again.
	 */
	private void createImportDialog(String folderPath, ContentHubViewEntry entry) {
		
		if (mIsAnyParentProjectTypeLibrary) {
			if (!createCheckLibraryProjectDialog()) {
				return;
			}
		}
		
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// With a target entry the dialog allows one file (SWT.OPEN), which replaces that entry;
		// without one it allows several (SWT.MULTI).
		int dialogType = entry != null ? SWT.OPEN : SWT.MULTI;
		FileDialog dialog = new FileDialog(shell, dialogType);
		dialog.setText(Messages.format("ContentHubView.import_dialog_title", folderPath));
				
		boolean resourceImported = false;
		boolean isHereUnsupportedFile;
		String firstPath;
		do {
			// open returns the full path of the first file or null on cancel; getFileNames holds
			// the selected names relative to that file's directory.
			firstPath = dialog.open();
			String[] fileNames = dialog.getFileNames();
			if (firstPath != null) {
				isHereUnsupportedFile = false;
				StringBuilder unsupportedFiles = new StringBuilder();
				unsupportedFiles.append('\n');
				for (int i = 0; i < fileNames.length; i++) {
					if (!checkFileExtension(fileNames[i])) {
						isHereUnsupportedFile = true;
						unsupportedFiles.append(fileNames[i] + "\n");
					}
				}
				// One unsupported file blocks the whole selection; the message lists every
				// rejected name on its own line.
				if (isHereUnsupportedFile) {
					MessageBox infoDialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK);
					infoDialog.setText(Messages.getString("ContentHubView.ac_unsupported_files_dialog_title"));
					infoDialog.setMessage(Messages.format("ContentHubView.ac_unsupported_files_dialog_info_text", unsupportedFiles.toString()));
					infoDialog.open();
				} else {
					resourceImported = importResource(firstPath, fileNames, folderPath, entry);
				}
			}
		} while ((firstPath != null) && (!resourceImported));
	}

	/**
	 * A file is accepted only when the type resolved from its name is one of the default overlay
	 * resource types.
	 */
	private static boolean checkFileExtension(String path) {
		ResourceType resolvedOveralyResourceType = SupportUtils.resolveResourceTypeForLocking(path, null);
		return SupportConstants.DEFAULT_OVERLAY_RESOURCE_TYPES.contains(resolvedOveralyResourceType);
	}

	/**
	 * Runs the import forked and cancelable inside a progress dialog, then refreshes. A return
	 * code of 6 brings up the inaccessible-repository message. An exception is logged and returns
	 * false, which makes createImportDialog open the file dialog again.
	 */
	private boolean importResource(String path, String[] fileNames, String folderPath, ContentHubViewEntry entry) {
		try {
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			ImportRunnable importRunnable = new ImportRunnable(path, fileNames, folderPath, entry, progressMonitorDialog);
			progressMonitorDialog.run(true, true, importRunnable);
			
			refreshView();
			
			if (importRunnable.getReturnCode() == 6) {
				MessageDialog.openInformation(
					    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					    Messages.getString("ContentHubView.git_inaccessibleRepo_title"),
					    Messages.getString("ContentHubView.git_inaccessibleRepo_text"));
			}
			
			return importRunnable.isResourceImported();
		} catch (InvocationTargetException | InterruptedException e) {
			Log.error("Import has been failed", e);
		}
		return false;
	}

	/**
	 * Walks up the parent chain; reaching the top without a project type clears
	 * mProjectParentFolder.
	 */
	private void tryToFindProjectParent(ContentHubFolderImpl folder) {		
		if (folder != null) {
			if (folder.getProjectType() != null) {
				mProjectParentFolder = folder;
				mIsAnyParentProjectTypeLibrary = folder.getProjectType().equals("LIBRARY");
			} else {
				tryToFindProjectParent((ContentHubFolderImpl) folder.getParent());
			}
		} else {
			mProjectParentFolder = null;
		}
	}
	
	/** @return the current folder. */
	protected ContentHubFolderImpl getCurrentFolder() {
		return mFolder;
	}

	/**
	 * Sets the current folder label.
	 * 
	 * @param text the current folder label.
	 */
	protected void setCurrentFolderLabel(String text) {
		mFolderLabel = text;
	}

	/** @return the current folder label. */
	protected String getCurrentFolderLabel() {
		return mFolderLabel;
	}
	
	/**
	 * True unless the user cancels.
	 */
	private static boolean createCheckLibraryProjectDialog() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		MessageBox infoDialog = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
		infoDialog.setText(Messages.getString("ContentHubView.confirm_library_dialog_title"));
		infoDialog.setMessage(Messages.format("ContentHubView.confirm_library_dialog_text"));
		
		return infoDialog.open() != SWT.CANCEL ? true : false;
	}
		
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The menu is emptied before each display and refilled by fillContextMenu, so its entries
		// follow the selection at the time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this::fillContextMenu);
		Menu menu = menuMgr.createContextMenu(mViewer.getControl());
		mViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, mViewer);
	}

	/**
	 * Returns true without setting anything in database mode (no folder or no git path). A git
	 * path with fewer than four elements returns false and sets nothing; for \host\repo\branch it
	 * sets host, repo and branch. Only the two loading methods act on false; other callers ignore
	 * the result.
	 */
	boolean setGitContextInfo(TaskContentHubOperationData taskData) {
		if (mFolder == null) {
			return true;
		}
		String gitPath = mFolder.getGitPath();
		if (gitPath == null) {
			return true;
		}
		String[] pathElements = gitPath.split("\\\\");
		if (pathElements.length < 4) {
			return false;
		}
		taskData.setGitHostId(pathElements[1]);
		taskData.setGitRepoId(pathElements[2]);
		taskData.setGitBranchId(pathElements[3]);
		return true;
	}

	/**
	 * Ensures the server communication exists, records the current user's GUID, and asks for the
	 * resources of one folder. Returns an empty list when the git path is incomplete or the server
	 * gives no result.
	 */
	private List<ContentHubResource> getFolderResources(String folderPath, boolean includeResourceVersions) {
		MTextImpl mtext = (MTextImpl) getMTextActivationServer();
		initContentHubViewServerCommunication(mtext);
		MTextRequestData data = mtext.newRequestData();
		mCurrentUserGuid = data.getGUID();

		// Create and populate the task data.
		TaskContentHubOperationData taskData = new TaskContentHubOperationData();
		taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.GET_RESOURCES.getRequestTypeId());
		if (!setGitContextInfo(taskData)) {
			return Collections.emptyList();
		}
		taskData.setFolder(folderPath);
		taskData.setIncludeVersions(includeResourceVersions);

		TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskData, false);
		return result == null ? Collections.emptyList() : result.getResources();
	}

	/**
	 * Asks for all overlay resources of the current repository or database rather than one folder;
	 * subfolder listing, imports and the import classification use this list.
	 */
	private List<ContentHubResource> getLockedResources() {
		MTextImpl mtext = (MTextImpl) getMTextActivationServer();
		initContentHubViewServerCommunication(mtext);
		MTextRequestData data = mtext.newRequestData();
		mCurrentUserGuid = data.getGUID();

		// Create and populate the task data.
		TaskContentHubOperationData taskData = new TaskContentHubOperationData();
		taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.GET_ALL_OVERLAY_RESOURCES.getRequestTypeId());
		if (!setGitContextInfo(taskData)) {
			return Collections.emptyList();
		}
		taskData.setIncludeVersions(mShowVersions);

		TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskData, false);
		return result == null ? Collections.emptyList() : result.getResources();
	}

	/**
	 * The target directory is created first; if that fails nothing is written. Each file is named
	 * after the resource name alone. An entry without content or a failed write shows an error and
	 * the loop goes on with the next entry.
	 */
	private void exportResources(List<ContentHubViewEntry> resources, Path path) {
		try {
			Files.createDirectories(path);
		} catch (IOException e) {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			String message = Messages.getString("ContentHubView.path_error") + path;
			Log.error(message, e);
			MessageDialog.openError(shell, DEFAULT_ERROR_TITLE, message);
			return;
		}
		
		for (ContentHubViewEntry contentHubResource : resources) { 
			Path filePath = path.resolve(contentHubResource.getName());
			byte[] content = getResourceContent(contentHubResource);
			if (content == null) {
				createNoBlobErrorDialog(contentHubResource.getViewPath());
				continue;
			}
			try (OutputStream os = Files.newOutputStream(filePath)) {
				os.write(content);
			} catch (IOException e) {
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				String message = Messages.getString("ContentHubView.export_error") + path;
				Log.error(message, e);
				MessageDialog.openError(shell, DEFAULT_ERROR_TITLE, message);
			}
		}
	}

	/**
	 * Pristine content is addressed by view path plus content hash, so any pristine entry,
	 * including one shown as a child, reads exactly its own revision.
	 */
	private byte[] getPristineResourceContent(ContentHubViewEntry pristineResource) {
		TaskContentHubOperationData taskData = new TaskContentHubOperationData();
		taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.GET_PRISTINE_RESOURCE_CONTENT.getRequestTypeId());
		setGitContextInfo(taskData); // will always return true here if all steps before have not failed
		taskData.setResourcePath(pristineResource.getViewPath());
		taskData.setResourceContentHash(pristineResource.getContentHash());
		TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskData, false);
		return result == null ? null : result.getResourceContent();
	}
	
	private ContentHubResourceBlob getOverlayResourceBlob(ContentHubResource contentHubResource) {
		return getOverlayResourceBlob(contentHubResource.getId(), contentHubResource.getActiveVersion());
	}

	/**
	 * An overlay blob is addressed by resource id and version; null when the server gives no
	 * result.
	 */
	private ContentHubResourceBlob getOverlayResourceBlob(long resourceId, long resourceVersion) {
		TaskContentHubOperationData taskData = new TaskContentHubOperationData();
		taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.GET_RESOURCE_BLOB.getRequestTypeId());
		setGitContextInfo(taskData); // will always return true here if all steps before have not failed
		taskData.setResourceId(resourceId);
		taskData.setResourceVersion(resourceVersion);
		TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskData, false);
		return result == null ? null : result.getResourceBlob();
	}

	/**
	 * The user is chosen before the selection is read; a cancelled user dialog ends the action.
	 * The selection then grows to related resources and is confirmed in a dialog when there is
	 * more than one.
	 */
	private void manageAssignToAction() {
		
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		MTextActivationServer server = getMTextActivationServer();
		
		UsersSelectionDialog usersSelectionDialog = new UsersSelectionDialog(shell, server, false);
		if (usersSelectionDialog.open() != org.eclipse.jface.dialogs.Dialog.OK) {
			return;
		}
		MUserObject user = (MUserObject) usersSelectionDialog.getResult().get(0);

		ISelection selection = mViewer.getSelection();

		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			List<ContentHubResource> selectedResources = ((IStructuredSelection) selection).toList();
			
			ContentHubViewLazyTreeContentProvider lazyProvider = ((ContentHubViewLazyTreeContentProvider) mViewer
							.getContentProvider());
			Collection<ContentHubResource> resourcesToAssign = getSelectedResourcesFromSelectResourcesDialog(
					selectedResources, lazyProvider, true,
					Messages.getString("ContentHubView.select_resources_dialog_assign_to_title"),
					Messages.getString("ContentHubView.select_resources_dialog_assign_to_text"));
			
			assignTo(resourcesToAssign, user);
			refreshView();
		}
	}

	/**
	 * The library check comes first, then the selection grows to related pristine resources and
	 * each chosen one is locked alone; locks the server rejects are offered again.
	 */
	private void lockSelectedResource() {
		
		if (mIsAnyParentProjectTypeLibrary) {
			if (!createCheckLibraryProjectDialog()) {
				return;
			}
		}

		ISelection selection = mViewer.getSelection();

		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			if (mViewer.getContentProvider() instanceof ContentHubViewLazyTreeContentProvider) {

				List<ContentHubResource> selectedResources = ((IStructuredSelection) selection)
						.toList();
				ContentHubViewLazyTreeContentProvider lazyProvider = ((ContentHubViewLazyTreeContentProvider) mViewer.getContentProvider());
				
				Collection<ContentHubResource> resourcesToLock = getSelectedResourcesFromSelectResourcesDialog(
						selectedResources, lazyProvider, false,
						Messages.getString("ContentHubView.select_resources_dialog_lock_title"),
						Messages.getString("ContentHubView.select_resources_dialog_lock_text"));

				List<ContentHubResource> failedLockedResources = lockResources(lazyProvider, resourcesToLock);
				manageFailedLockedResources(failedLockedResources);
			}

		}
	}

	/**
	 * One ASSIGN_TO task is shared by all resources, with only its resource path changed before
	 * each send.
	 */
	private List<ContentHubResource> lockResources(ContentHubViewLazyTreeContentProvider lazyProvider,
			Collection<ContentHubResource> resourcesToLock) {
		List<ContentHubResource> failedLockedResources = new ArrayList<>();

		// base task data for assign to
		TaskContentHubOperationData taskDataForAssignTo = new TaskContentHubOperationData();
		taskDataForAssignTo.setRequestTypeId(ContentHubServerRequestInfo.RequestType.ASSIGN_TO.getRequestTypeId());
		setGitContextInfo(taskDataForAssignTo); // will always return true here if all steps before have not failed

		for (ContentHubResource contentHubResource : resourcesToLock) {
			lockResource(lazyProvider, failedLockedResources, taskDataForAssignTo, contentHubResource);
		}

		return failedLockedResources;
	}

	/**
	 * When the resource already has an overlay that someone else last modified, an assign-to
	 * request for that path goes out before the lock. A lock result with return code 2 adds the
	 * resource to the failed list.
	 */
	private void lockResource(ContentHubViewLazyTreeContentProvider lazyProvider,
			List<ContentHubResource> failedLockedResources, TaskContentHubOperationData taskDataForAssignTo,
			ContentHubResource contentHubResource) {
		// check if an overlay resource already exists
		ContentHubResource overlayResource = lazyProvider.findOverlayResource(contentHubResource);
		if (overlayResource != null) {
			// assign to current user
			if (!mCurrentUserGuid.equals(overlayResource.getModifiedBy())) {
				taskDataForAssignTo.setResourcePath(ContentHubViewEntry.getPathWithoutRoot(contentHubResource.getPath()));
				mServerCommunication.executeContentHubTask(taskDataForAssignTo, false);
			}
		}
		// lock this resource only, without its related resources
		TaskContentHubOperationData taskDataForLock = new TaskContentHubOperationData();
		taskDataForLock.setProcessRelatedResources(false);
		taskDataForLock
				.setRequestTypeId(ContentHubServerRequestInfo.RequestType.LOCK_RESOURCE.getRequestTypeId());
		setGitContextInfo(taskDataForLock); // will always return true here if all steps before have not failed
		taskDataForLock.setResourcePath(ContentHubViewEntry.getPathWithoutRoot(contentHubResource.getPath()));
		TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskDataForLock, false);
		if (result != null && result.getReturnCode() == 2) {
			// lock failed
			failedLockedResources.add(contentHubResource);
		}
	}
	
	/**
	 * Maps the selection to main resources and then to main plus related resources. For example,
	 * selecting .doc.meta whose main resource is doc gives [doc, .doc.meta], more than one, so the
	 * dialog opens with the original selection checked.
	 */
	private Collection<ContentHubResource> getSelectedResourcesFromSelectResourcesDialog(
			List<ContentHubResource> selectedResources, ContentHubViewLazyTreeContentProvider lazyProvider,
			boolean selectOverlayResources, String title, String text) {
		List<ContentHubResource> allRelatedResources = lazyProvider.getRelatedResources(
				lazyProvider.getMainResourcesWithoutRelatedResources(selectedResources, selectOverlayResources),
				selectOverlayResources);
		
		Collection<ContentHubResource> newSelectedResources;
		if (allRelatedResources.size() > 1) {
			newSelectedResources = createSelectResourcesDialog(allRelatedResources, selectedResources,
					text,
					title, true, false, false);
		} else {
			newSelectedResources = selectedResources;
		}
		return newSelectedResources;
	}

	/**
	 * Grows the selection to related overlay resources. With more than one, a checkbox dialog lets
	 * the user choose (with state markers when resolving a conflict); with one, a confirmation
	 * dialog. Each chosen resource is then unlocked alone.
	 */
	private void unlockSelectedResource(boolean resolvingConflict) {
		
		if (mIsAnyParentProjectTypeLibrary) {
			if (!createCheckLibraryProjectDialog()) {
				return;
			}
		}

		ISelection selection = mViewer.getSelection();

		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			if (mViewer.getContentProvider() instanceof ContentHubViewLazyTreeContentProvider) {

				List<ContentHubResource> selectedResources = ((IStructuredSelection) selection).toList();
				ContentHubViewLazyTreeContentProvider lazyProvider = ((ContentHubViewLazyTreeContentProvider)
						mViewer.getContentProvider());

				List<ContentHubResource> allRelatedResources = lazyProvider.getRelatedResources(
						lazyProvider.getMainResourcesWithoutRelatedResources(selectedResources, true), true);
				Collection<ContentHubResource> resourcesToUnlock;
				if (allRelatedResources.size() > 1) {
					if (resolvingConflict) {
						resourcesToUnlock = createSelectResourcesDialog(allRelatedResources, selectedResources,
								Messages.getString("ContentHubView.select_resources_dialog_conflict_unlock_text"),
								Messages.getString("ContentHubView.select_resources_dialog_conflict_unlock_title"),
								true, true, true);
					} else {
						resourcesToUnlock = createSelectResourcesDialog(allRelatedResources, selectedResources, 
								Messages.getString("ContentHubView.select_resources_dialog_unlock_text"),
								Messages.getString("ContentHubView.select_resources_dialog_unlock_title"),
								true, false, false);
					}
				} else {
					if (!createUnlockConfirmDialog(allRelatedResources, resolvingConflict)) {
						return;
					}
					resourcesToUnlock = allRelatedResources;
				}

				for (ContentHubResource resource : resourcesToUnlock) {
					TaskContentHubOperationData taskData = new TaskContentHubOperationData();
					taskData.setProcessRelatedResources(false);
					taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.UNLOCK_RESOURCE.getRequestTypeId());
					setGitContextInfo(taskData); // will always return true here if all steps before have not
													// failed
					taskData.setResourcePath(ContentHubViewEntry.getPathWithoutRoot(resource.getPath()));
					mServerCommunication.executeContentHubTask(taskData, false);
				}

			}
		}
	}
	
	/**
	 * Refreshes first so the dialog shows current owners, then offers every failed resource, all
	 * checked. Each one still checked receives the shared assign-to request followed by a new lock
	 * request.
	 */
	private void manageFailedLockedResources(List<ContentHubResource> failedLockedResources) {
		if (failedLockedResources != null && !failedLockedResources.isEmpty()) {
			refreshView();
			Collection<ContentHubResource> selectedResources = createSelectResourcesDialog(
					failedLockedResources, failedLockedResources,
					Messages.getString(
							"ContentHubView.select_resources_dialog_failed_lock_text"),
					Messages.getString(
							"ContentHubView.select_resources_dialog_failed_lock_title"),
					true, false, false);

			// base task data for assign to
			TaskContentHubOperationData taskDataForAssignTo = new TaskContentHubOperationData();
			taskDataForAssignTo
					.setRequestTypeId(ContentHubServerRequestInfo.RequestType.ASSIGN_TO.getRequestTypeId());
			setGitContextInfo(taskDataForAssignTo); // will always return true here if all steps before have not
													// failed

			for (ContentHubResource contentHubResource : selectedResources) {
				taskDataForAssignTo.setResourcePath(ContentHubViewEntry.getPathWithoutRoot(contentHubResource.getPath()));
				mServerCommunication.executeContentHubTask(taskDataForAssignTo, false);

				TaskContentHubOperationData taskDataForLock = new TaskContentHubOperationData();
				taskDataForLock.setProcessRelatedResources(false);
				taskDataForLock
						.setRequestTypeId(ContentHubServerRequestInfo.RequestType.LOCK_RESOURCE.getRequestTypeId());
				setGitContextInfo(taskDataForLock); // will always return true here if all steps before
																					// have not failed
				taskDataForLock.setResourcePath(ContentHubViewEntry.getPathWithoutRoot(contentHubResource.getPath()));
				mServerCommunication.executeContentHubTask(taskDataForLock, false);
			}
		}
	}

	/**
	 * Returns the checked resources after OK and an empty list after cancel, so callers treat a
	 * cancel as choosing nothing.
	 */
	private Collection<ContentHubResource> createSelectResourcesDialog(Collection<ContentHubResource> allRelatedResources,
			Collection<ContentHubResource> checkedResources, String message, String title, boolean compareModifiedBy, boolean showBlockedStates, boolean showConflictStates) {

		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		ContentHubViewSelectResourcesDialog selectSideToSaveDialog = new ContentHubViewSelectResourcesDialog(
				shell, allRelatedResources, checkedResources, message, title, compareModifiedBy, showBlockedStates, showConflictStates);
		if (selectSideToSaveDialog.open() == org.eclipse.jface.dialogs.Dialog.OK) {
			return selectSideToSaveDialog.getCheckedResources();
		}
		return Collections.emptyList();
	}

	/**
	 * Picks one of three confirmations: the conflict question when resolving a conflict; a plain
	 * question when every resource was last modified by the activation server's own GUID; a
	 * warning when any was modified by someone else.
	 */
	private boolean createUnlockConfirmDialog(List<ContentHubResource> allRelatedResources, boolean resolvingConflict) {
		StringBuilder resourcesNames = new StringBuilder();
		boolean unlocksUnownedResources = false;
		resourcesNames.append('\n');
		for (ContentHubResource resource : allRelatedResources) {
			resourcesNames.append(resource.getName() + "\n");
			if (!((MTextImpl) getMTextActivationServer()).getGUID().equals(resource.getModifiedBy())) {
				unlocksUnownedResources = true;
			}
		}
			
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		if (resolvingConflict) {
			MessageBox infoDialog = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
			
			infoDialog.setText(
					Messages.format("ContentHubView.confirm_conflict_unlock_dialog_title", getVcsOrMtextDbText()));
			infoDialog.setMessage(Messages.getString("ContentHubView.confirm_conflict_unlock_dialog_text"));
			
			if (infoDialog.open() == SWT.CANCEL) {
				return false;
			}
		} else if (!unlocksUnownedResources) {
			MessageBox infoDialog = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
			
			infoDialog.setText(Messages.getString("ContentHubView.ac_unlock_dialog_title"));
			infoDialog.setMessage(
					Messages.format("ContentHubView.ac_unlock_dialog_info_text", resourcesNames.toString()));
			
			if (infoDialog.open() == SWT.CANCEL) {
				return false;
			}
		} else {
			MessageBox warningDialog = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
			
			warningDialog.setText(Messages.getString("ContentHubView.ac_unlock_dialog_title"));
			warningDialog.setMessage(
					Messages.format("ContentHubView.ac_unlock_dialog_warning_text", resourcesNames.toString()));
			if (warningDialog.open() == SWT.CANCEL) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * One task is reused for all resources, with the user's key as GUID and related-resource
	 * processing off; only the path changes between sends.
	 */
	private void assignTo(Collection<ContentHubResource> resourcesToAssign, MUserObject user) {
		// assign the given resources to the given user on the server
		TaskContentHubOperationData taskData = new TaskContentHubOperationData();
		taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.ASSIGN_TO.getRequestTypeId());
		setGitContextInfo(taskData); // will always return true here if all steps before have not failed
		taskData.setMTextUserGuid(user.getKey().toString());
		taskData.setProcessRelatedResources(false);
		for (ContentHubResource resource : resourcesToAssign) {
			taskData.setResourcePath(ContentHubViewEntry.getPathWithoutRoot(resource.getPath()));
			mServerCommunication.executeContentHubTask(taskData, false);
		}
	}
	
	/**
	 * Keeps the existing instance while the activation server is equal to the one it was built
	 * for.
	 */
	private void initContentHubViewServerCommunication(MTextImpl mtext) {
		if (mServerCommunication == null || !mtext.equals(mServerCommunication.getMText())) {
			mServerCommunication = new ContentHubViewServerCommunication(mtext, this);
		}
	}
	
	/**
	 * Clears only folder and label; project parent and library flag keep their values until the
	 * next setCurrentFolder.
	 */
	private void resetCurrentFolder() {
		mFolder = null;
		mFolderLabel = null;
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
		// Refresh is also registered as the global handler, so the workbench's standard refresh
		// command reaches this view.
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mActionRefreshView);
	}

	/**
	 * Only the two CONFLICT states count; BLOCKED states do not.
	 */
	private static boolean isResourceInConflict(ContentHubResource resource) {
		State state = resource.getState();
		if (state != State.CONFLICT_PUBLISH && state != State.CONFLICT_UNLOCK) {
			return false;
		}
		return true;
	}
	
	/** Add required menu entries to the context menu. */
	private void fillContextMenu(IMenuManager manager) {
		// Actions are added whether or not they are enabled, so disabled entries show greyed out.
		// Compare with pristine parent appears only for a single non-binary entry whose parent has
		// both a pristine id and version.
		ISelection selection = mViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			List<ContentHubViewEntry> selectedResources = ((IStructuredSelection) selection).toList();
			
			if (selectedResources.size() == 1) {	
				if (!selectedResources.get(0).isVersion() && isResourceInConflict(selectedResources.get(0))) {
					mActionConflictKeepVCSVersion
							.setText(Messages.format("ContentHubView.ac_conflict_keep_vcs_version_text", getVcsOrMtextDbText()));
					
					manager.add(mActionConflictUseDiffEditor);
					manager.add(mActionConflictKeepVCSVersion);
					manager.add(mActionConflictKeepCHVersion);

					manager.add(new Separator());
				}
			} 
			
			manager.add(mActionLockResource);				
			manager.add(mActionUnlockResource);				
			manager.add(mActionDeleteResource);				
			manager.add(mActionAssignTo);			
			manager.add(mActionSetActiveVersion);		
			manager.add(mActionSetState);
			manager.add(mActionCompareResources);
			if (selectedResources.size() == 1) {
				ContentHubViewEntry selectedResource = selectedResources.get(0);
				if (selectedResource.getResourceParent() != null) {
					if (selectedResource.getResourceParent().getPristineParentId() != null 
							&& selectedResource.getResourceParent().getPristineParentVersion() != null
							&& !ResourceType.fromFilename(selectedResource.getName()).isBinary()) {
						manager.add(mActionCompareWithPristineParent);
					}
				}
			}	
			manager.add(new Separator());
			manager.add(mActionExportResource);
			manager.add(mActionImportResourceFromContextMenu);
			manager.add(new Separator());
			manager.add(mActionRefreshView);
		}			
	}

	/** Add required entries to the local toolbar. */
	private void fillLocalToolBar(IToolBarManager manager) {		
		// Toolbar groups: lock, unlock, delete and assign; export and import; offline mode; the
		// version and deleted toggles; the pristine and subfolder toggles; refresh; then an
		// additions slot.
		manager.add(new Separator());
		manager.add(mActionLockResource);				
		manager.add(mActionUnlockResource);				
		manager.add(mActionDeleteResource);				
		manager.add(mActionAssignTo);
		manager.add(new Separator());
		manager.add(mActionExportResource);
		manager.add(mActionImportResourceFromToolbar);
		manager.add(new Separator());
		manager.add(mActionOfflineMode);
		manager.add(new Separator());
		manager.add(mActionShowVersions);
		manager.add(mActionShowDeletedOverlayResources);
		manager.add(new Separator());
		manager.add(mActionShowPristineResources);
		manager.add(mActionShowSubfoldersResources);
		manager.add(new Separator());
		manager.add(mActionRefreshView);
		manager.add(new Separator("additions")); //$NON-NLS-1$
	}
	
	/**
	 * Sort column and direction live in the shared preference store; getElement applies them after
	 * every reload.
	 */
	private static int getSortingColumn() {
		IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
		return preferenceStore.getInt(PreferenceConstants.CONTENTHUB_VIEW_SORTING_COLUMN);
	}
	
	private static void setSortingColumn(int sortingColumn){
		IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
		preferenceStore.setValue(PreferenceConstants.CONTENTHUB_VIEW_SORTING_COLUMN, sortingColumn);
	}
	
	private static boolean isSortingAscending() {
		IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
		return preferenceStore.getBoolean(PreferenceConstants.CONTENTHUB_VIEW_SORTING_ASCENDING);
	}
	
	private static void setSortingAscending(boolean sortingAscending){
		IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
		preferenceStore.setValue(PreferenceConstants.CONTENTHUB_VIEW_SORTING_ASCENDING, sortingAscending);
	}
	
	private void initTable() {

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		// Spans three columns of the parent's grid layout and fills both directions.
		gridData.horizontalSpan = 3;
		getTree().setLayoutData(gridData);

		getTree().setLinesVisible(true);
		getTree().setHeaderVisible(true);

		super.initColumns();
	}

	/**
	 * Each time the view is created the stored sort is reset to column 0 ascending.
	 */
	private void initTableViewer() {
		mViewer.setUseHashlookup(true);
		mViewer.setColumnProperties(getColumns().getColumnNames());

		setSortingColumn(0);
		setSortingAscending(true);
	}
	
	/**
	 * The input is a one-element array holding the current folder, possibly null; the provider
	 * treats that array as the root. The folder is then refreshed so its child count is current.
	 */
	private void refreshResourceListInternal() {
		refreshColumns();

		if (mViewer != null) {
			mViewer.setInput(new Object[] { getCurrentFolder() });

			Object selected = mViewer.getInput();
			if (selected instanceof Object[]) {
				Object[] objects = (Object[]) selected;
				for (Object object : objects) {
					if (object instanceof AbstractFolder) {
						AbstractFolder folder = (AbstractFolder) object;
						// Refresh the folder to allow to get the correct count of children
						// This is required to ensure the correct number of documents is 
						// displayed.
						folder.refresh();			
					}
				}
			} else {
				mViewer.setInput(getViewSite());
			}
		}
	}
	
	/**
	 * Supplies text and image for one column; column 0 text of DELETED entries is struck through.
	 */
	class ContentHubViewLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

		private final int mIndex;

		public ContentHubViewLabelProvider(int columnIndex) {
			super();
			mIndex = columnIndex;
		}

		/**
		 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(Object)
		 */
		@Override
		public Image getImage(Object element) {
			Image result = null;
			// Only an Image from the column data is used; anything else gives no image.
			Object data = ContentHubTreeColumns.getImageForResource(element, mIndex);
			if (data instanceof Image) {
				result = (Image) data;
			}
			return result;
		}
		
		@Override
		public StyledString getStyledText(Object element) {
			final StyledString result = new StyledString();
			// Strings appear as they are, Longs as decimal, Dates through formatTime; any other
			// non-null value falls back to the plain label text, and null leaves the cell empty.
			Object data = ContentHubTreeColumns.getDataForColumnText(element, mIndex, mShowSubfoldersResources, mFolder);
			if (data != null) {
				if (data instanceof String) {
					result.append((String)data);
				}
				else if (data instanceof Long) {
					result.append(Long.toString((Long)data));
				}
				else if (data instanceof Date) {
					result.append(formatTime((Date)data));
				}
				else {
					// Use default
					result.append(getText(element));
				}	
			}
			
			if (element instanceof ContentHubViewEntry && ((ContentHubViewEntry)element).getState().equals(State.DELETED) 
					&& mIndex == 0) {
				
				result.setStyle(0, result.length(), new StyledString.Styler() {
					
					@Override
					public void applyStyles(TextStyle textStyle) {
						textStyle.strikeout = true;
					}
				});
			}
			return result;
		}
		
		/** Returns the time as text, or an empty string for time 0. */
		private String formatTime(Date time) {

			// A Date at epoch 0 gives an empty string, so unset times show as blank cells.
			String result = null;

			if (time != null) {
				result = time.toString();
			
				if (time.getTime() == 0) {
					result = ""; //$NON-NLS-1$
				}
			}

			return result;
		}
	}

	/**
	 * Lazy provider for the virtual tree. mEntries caches the resources of mCurrentFolder and is
	 * reloaded when the folder changes or a refresh is requested; root rows are that list, and
	 * child rows are a resource's pristine and versions.
	 */
	private final class ContentHubViewLazyTreeContentProvider implements ILazyTreeContentProvider {

		private List<ContentHubResource> mEntries = new ArrayList<>();
		private ContentHubFolderImpl mCurrentFolder;
		/**
		 * Last child count pushed to the tree for the root; -1 forces the next update to push the
		 * count.
		 */
		private int mUIChildCount;
		private boolean mRefresh;

		private boolean mFilterChanged;

		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			// not implemented, not required
		}

		@Override
		public void dispose() {
			// not implemented, not required
		}

		@Override
		public void updateElement(Object parent, int index) {
			// updateElement fills one row; updateChildCount passes replace false so only the count
			// is recomputed.
			updateElementsInternal(parent, index, true);
		}

		/**
		 * @see org.eclipse.jface.viewers.ILazyTreeContentProvider#updateChildCount(Object, int)
		 */
		@Override
		public void updateChildCount(Object element, int currentChildCount) {
			updateElementsInternal(element, 0, false);
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Consumed and reset by the next getElement, which then reloads.
		 */
		public void requestRefresh() {
			mRefresh = true;
		}
		
		/**
		 * Returns the argument when it is already an overlay; otherwise the first non-deleted
		 * overlay resource in the loaded entries with the same path, or null.
		 */
		ContentHubResource findOverlayResource(ContentHubResource pristineResource) {
			if (pristineResource == null) {
				return null;
			}
			if (pristineResource.isOverlaid()) {
				return pristineResource;
			}
			for (ContentHubResource resource : mEntries) {
				if (resource.isOverlaid() && resource.getPath().equals(pristineResource.getPath())) {
					if (resource.getState() != State.DELETED) {
						return resource;
					}
				}
			}
			return null;
		}
		
		/**
		 * The user helper must exist before any entry is built, because entries receive it for
		 * user lookups.
		 */
		protected void updateElementsInternal(Object parent, int index, boolean replace) {
			initUserHelper();
			if (parent instanceof Object[]) {
				upateRootElements(parent, index, replace);	
			} else if (parent instanceof ContentHubViewEntry) {
				updateChildElements(parent);
			}
		}
		
		/**
		 * Child rows: the pristine resource first (index 0) if present, then the versions when
		 * that toggle is on. With a pristine and two versions, three rows: 0 pristine, 1 and 2 the
		 * versions. Versions take the parent's path, view path and view parent.
		 */
		private void updateChildElements(Object parent) {
			ContentHubViewEntry contentHubResourceParent = (ContentHubViewEntry) parent;
			
			List<ContentHubResource> versions = contentHubResourceParent.getVersions();
			int childrenSize = mShowVersions && versions != null ? versions.size() : 0;
			
			ContentHubResource pristine = contentHubResourceParent.getPristine();
			if (pristine != null) {
				childrenSize++;
			}
				
			getTreeViewer().setChildCount(parent, childrenSize);
			int versionIndex = 0;
			for (int i = 0; i < childrenSize; i++) {
				if (pristine != null && i == 0) {
					ContentHubViewEntry pristineEntry = new ContentHubViewEntry(pristine, mServerCommunication, mUserHelper);
					getTreeViewer().replace(parent, i, pristineEntry);	
				} else {
					if (versions == null) {
						break;
					}
					ContentHubViewEntry version = new ContentHubViewEntry(versions.get(versionIndex), 
							mServerCommunication, mUserHelper);
					version.setPath(contentHubResourceParent.getPath());
					version.setViewPath(contentHubResourceParent.getViewPath());
					version.setViewParent(contentHubResourceParent);
					
					getTreeViewer().replace(parent, i, version);					
					versionIndex++;
				}
			}
		}

		private List<ContentHubResource> getRelatedResources(List<? extends ContentHubResource> resources, boolean overlaid) {
			return resources.stream()
					.flatMap(
							resource -> getRelatedResourceForMainResource(resource, mEntries, overlaid))
					.collect(Collectors.toList());
		}
		
		/**
		 * A main resource named #doc or doc gives the prefix .doc., so .doc.meta in the same
		 * folder with the same overlay flag is related but .docx.meta is not. The main resource is
		 * always first in the result.
		 */
		private Stream<ContentHubResource> getRelatedResourceForMainResource(ContentHubResource mainResource,
				List<ContentHubResource> resources, boolean overlaid) {
			List<ContentHubResource> relatedResources = new ArrayList<>();
			relatedResources.add(mainResource);
			String resourceName = mainResource.getName().startsWith("#") ? 
					mainResource.getName().substring(1) : 
					mainResource.getName();
			String namePrefix = "." + resourceName + ".";
			for (ContentHubResource resource : resources) {
				if (ContentHubView.getResourcePathWithoutName(resource).equals(
						ContentHubView.getResourcePathWithoutName(mainResource))) {
					if (resource.isOverlaid() == overlaid) {
						if (resource.getName().startsWith(namePrefix)) {
							relatedResources.add(resource);
						}
					}
				}
			}
			return relatedResources.stream();
		}
			
		/**
		 * A name without a leading dot and with a matching overlay flag is already a main
		 * resource. Otherwise the dot is stripped (.doc.meta becomes doc.meta) and the first
		 * resource in the same folder whose name, without a leading #, plus a dot starts it is
		 * returned; with no match the argument itself is returned.
		 */
		private ContentHubResource getMainResourceFromRelatedResource(ContentHubResource relatedResource,
				List<ContentHubResource> resources, boolean overlaid) {
			if (!relatedResource.getName().startsWith(".") && relatedResource.isOverlaid() == overlaid) {
				return relatedResource;
			}
			String nameWithoutDot = relatedResource.getName().substring(1);
			for (ContentHubResource resource : resources) {
				if (ContentHubView.getResourcePathWithoutName(resource).equals(
						ContentHubView.getResourcePathWithoutName(relatedResource))) {
					if (resource.isOverlaid() == overlaid) {
						String namePrefix = resource.getName().startsWith("#") ? 
								resource.getName().substring(1) + "." :
								resource.getName() + ".";
						if (nameWithoutDot.startsWith(namePrefix)) {
							return resource;	
						}
					}
				}
			}
			return relatedResource;
		}
		
		/**
		 * Each call creates its own key set, so the predicate keeps the first element per key
		 * within one stream only.
		 */
		private <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
		    Set<Object> keySet = ConcurrentHashMap.newKeySet();
		    return t -> keySet.add(keyExtractor.apply(t));
		}

		/**
		 * Several related resources of one main map to the same main resource; deduplication by
		 * path keeps one entry for it.
		 */
		private List<ContentHubResource> getMainResourcesWithoutRelatedResources(List<ContentHubResource> resources, boolean overlaid) {
			return resources.stream().map(
					resource -> getMainResourceFromRelatedResource(resource, mEntries, overlaid))
					.filter(distinctByKey(ContentHubResource::getPath)).collect(Collectors.toList());
		}
	
		/**
		 * getElement runs first because it may reload and change the count. A new count is pushed
		 * only when it differs from mUIChildCount. With replace set, the row gets a fresh entry
		 * and its expand state. An index past the loaded entries gives null and leaves the row
		 * alone.
		 */
		private void upateRootElements(Object parent, int index, boolean replace) {
			Object[] parentSet = (Object[]) parent;
			if (parentSet.length > 0) {
				Object parentItem = parentSet[0];
				if (parentItem instanceof ContentHubFolderImpl) {
					Object item = getElement((ContentHubFolderImpl) parentItem, index);

					int newCount = getElementCount();
					if (mUIChildCount != newCount) {
						getTreeViewer().setChildCount(parent, newCount);
						mUIChildCount = newCount;
					}

					if (replace) {
						if (item != null && item instanceof ContentHubResource) {
							ContentHubViewEntry entry = new ContentHubViewEntry((ContentHubResource) item, mServerCommunication, mUserHelper);
							getTreeViewer().replace(parent, index, entry);
							
							setChildCountOfRootsElements(item, entry);
						}
					}
				}
			}
			
		}

		/**
		 * A count of 1 only makes the expand arrow show; updateChildElements computes the real
		 * children when the row opens. In VCS mode pristine rows get no children.
		 */
		public void setChildCountOfRootsElements(Object item, ContentHubViewEntry entry) {
			if (mShowVersions || ((ContentHubResource) item).getPristine() != null) {				
				if (mCurrentFolder != null && mCurrentFolder.getGitPath() != null) {
					// in VCS mode we show only overlayed resources
					if (!entry.isOverlaid()) {
						getTreeViewer().setChildCount(entry, 0);
					} else {
						getTreeViewer().setChildCount(entry, 1);
					}
				} else {
					getTreeViewer().setChildCount(entry, 1);
				}
			} else {
				getTreeViewer().setChildCount(entry, 0);
			}
		}
		
		/**
		 * Returns the resource at the given index, reloading the resources of the folder when needed.
		 */
		private Object getElement(ContentHubFolderImpl folder, int index) {

			// Reloads when the folder changes or a refresh was requested. With the root selected
			// and subfolders off, the folder's resources are set to an empty list and the view
			// stays empty. The count marker resets and the stored sort is reapplied.
			if (folder != mCurrentFolder || mRefresh || mFilterChanged) {
				mRefresh = false;
				mEntries.clear();
				mCurrentFolder = folder;
				if (mIsRootFolderSelected && !mShowSubfoldersResources) {
					mFolder.setResources(Collections.emptyList());
				} else {
					loadResources();
				}
				mUIChildCount = -1;
				ContentHubTreeColumns.setFolderSorting(getCurrentFolder(),
						getSortingColumn(), isSortingAscending(), mShowSubfoldersResources);
			}

			return index < mEntries.size() ? mEntries.get(index) : null;
		}

		/**
		 * Subfolder mode takes all overlay resources whose path starts with the current folder's
		 * view path; folder mode takes that folder's resources and keeps only the versions whose
		 * overlay flag matches their resource, dropping null versions.
		 */
		private void loadResources() {
			if (mShowSubfoldersResources) {
				getLockedResources().stream()
				.filter(chr -> chr.getPath().startsWith(mFolder.getViewPath()))
				.filter(this::filterResourcesUsingToggles)
				.forEach(mEntries::add);
				mCurrentFolder.setResources(mEntries);
			} else {
				getFolderResources(mFolder.getViewPath(), mShowVersions)
				.stream()
				.filter(this::filterResourcesUsingToggles)
				.forEach(resource -> { 
					if (resource.getVersions() != null) {
						resource.getVersions().removeIf(version -> version == null || version.isOverlaid() != resource.isOverlaid());
					}					
					mEntries.add(resource); 
				});
				mCurrentFolder.setResources(mEntries);
			}	
		}

		private boolean filterResourcesUsingToggles(ContentHubResource resource) {
			// Deleted resources are hidden unless shown by toggle, and pristine resources unless
			// the pristine toggle is on; a pristine, non-deleted resource is therefore dropped
			// while that toggle is off.
			if ((!mShowDeletedResources && State.DELETED.equals(resource.getState())) || (!mShowPristineResources && !resource.isOverlaid()) ) {
				return false;
			} 
			return true;
		}

		private int getElementCount() {
			return mEntries.size();
		}
		
		/**
		 * Stays null while the plugin or its operation handler is missing, and is tried again on
		 * the next update.
		 */
		private void initUserHelper() {
			if (mUserHelper == null) {
				ControlCenterPlugin plugin = ControlCenterPlugin.getDefault();
				if (plugin != null) {
					MUserOperationHandler operationHandler = plugin.getOperationHandler();
					if (operationHandler != null) {
						mUserHelper = operationHandler.getMUserHelper();
					}
				}
			}
		}
	}

	/**
	 * Cuts the name's length off the end of the path; for path /a/b/x.txt and name x.txt it
	 * returns /a/b/. The path must end with the name.
	 */
	private static String getResourcePathWithoutName(ContentHubResource resource) {
		String path = resource.getPath();
		return path.substring(0, path.length() - resource.getName().length());
	}
	
	private static boolean confirmConflictSaveFromEditor(List<ContentHubResource> conflictedResources) {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.getString("ContentHubView.conflict_save_from_editor_dialog_text"));
		sb.append("\n\n");
		for (ContentHubResource resource : conflictedResources) {
			sb.append(resource.getName() + "\n");
		}
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		MessageBox warningDialog = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);

		warningDialog.setText(Messages.getString("ContentHubView.conflict_save_from_editor_dialog_title"));
		warningDialog.setMessage(sb.toString());
		if (warningDialog.open() == SWT.CANCEL) {
			return false;
		}
		return true;
	}
	
	/**
	 * Builds a warning with an existing-resource section, worded by whether the edited entry is an
	 * overlay, and a new-resource section, separated by blank lines when both are present. Returns
	 * false on cancel.
	 */
	private static boolean confirmSaveFromEditor(Set<String> newFileNames, Set<String> existingFileNames, boolean isOverlaid) {
		StringBuilder sb = new StringBuilder();
		if (!existingFileNames.isEmpty()) {
			if (isOverlaid) {
				sb.append(
						Messages.getString("ContentHubView.ac_save_from_editor_dialog_warning_existing_resource_text"));
			} else {
				sb.append(
						Messages.getString("ContentHubView.ac_save_from_editor_dialog_warning_overlay_exists_text"));
			}
			sb.append('\n');
			for (String fileName : existingFileNames) {
				sb.append(fileName + "\n");
			}
			if (!newFileNames.isEmpty()) {
				sb.append("\n\n");
			}
		}
		if (!newFileNames.isEmpty()) {
			sb.append(Messages.getString("ContentHubView.ac_save_from_editor_dialog_warning_new_resource_text"));
			sb.append('\n');
			for (String fileName : newFileNames) {
				sb.append(fileName + "\n");
			}
		}
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		MessageBox warningDialog = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);

		warningDialog.setText(Messages.getString("ContentHubView.ac_save_from_editor_dialog_title"));
		warningDialog.setMessage(sb.toString());
		if (warningDialog.open() == SWT.CANCEL) {
			return false;
		}
		return true;
	}

	/**
	 * Runs only when a related resource is blocked. Only the conflicted resource starts checked;
	 * each resource checked on OK has its state reset through setResourceStateToModify.
	 */
	private void openBlockedRelatedResourcesDialog(ContentHubResource conflictedResource,
			List<ContentHubResource> relatedResources) {
		
		boolean containsBlockedRelatedResources = relatedResources.stream().anyMatch(related ->
			related.getState() == State.BLOCKED_PUBLISH || related.getState() == State.BLOCKED_UNLOCK);
		
		if (containsBlockedRelatedResources) {
			Collection<ContentHubResource> selectedResources = createSelectResourcesDialog(
					relatedResources, List.of(conflictedResource),
					Messages.format("ContentHubView.select_resources_dialog_blocked_resources_text",
							conflictedResource.getName()),
					Messages.getString("ContentHubView.select_resources_dialog_blocked_resources_title"),
					true, true, false);
			
			for (ContentHubResource resource : selectedResources) {
				setResourceStateToModify(resource);
			}
		}
	}

	/**
	 * Runs forked inside ProgressMonitorDialog, off the UI thread, so its prompts go through
	 * Display.syncExec. mResourceImported starts true and becomes false only after a declined
	 * overwrite or a read error, so a monitor cancel still ends the file-dialog loop.
	 */
	private class ImportRunnable implements IRunnableWithProgress {

		private boolean mResourceImported = true;
		private String mPath;
		private String[] mFileNames;
		private String mFolderPath;
		private ContentHubViewEntry mEntry;
		private ProgressMonitorDialog mProgressMonitorDialog;
		/**
		 * Stays 0 unless the first import request returns 6.
		 */
		private int mReturnCode;
		
		/**
		 * Set once the user confirms overwriting during batching, so run does not ask a second
		 * time for the same import.
		 */
		private boolean mImportConfirmed = false;

		public ImportRunnable(String path, String[] fileNames, String folderPath, ContentHubViewEntry entry,
				ProgressMonitorDialog progressMonitorDialog) {
			mProgressMonitorDialog = progressMonitorDialog;
			mPath = path;
			mFileNames = fileNames;
			mFolderPath = folderPath;
			mEntry = entry;
		}

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			try {
				HashMap<String, byte[]> newFiles = new HashMap<>();
				HashMap<String, byte[]> existingFiles = new HashMap<>();
				HashMap<String, byte[]> hugeNewFiles = new HashMap<>();
				HashMap<String, byte[]> hugeExistingFiles = new HashMap<>();
				
				Path parent = Paths.get(mPath).getParent();
				// One unit of work per selected file; batches report their file counts and each
				// huge file one unit.
				monitor.beginTask("Importing files", mFileNames.length);
				boolean importCancelled = handleFilesAndImportedMaps(monitor, newFiles, existingFiles, hugeNewFiles,
						hugeExistingFiles, parent);
				if (importCancelled) {
					return;
				}
				// Overwrites not confirmed during batching are confirmed here, before anything
				// more is sent.
				if ((!existingFiles.isEmpty() || !hugeExistingFiles.isEmpty()) && !mImportConfirmed) {
					if (!confirmImport(existingFiles, hugeExistingFiles)) {
						monitor.done();
						mResourceImported = false;
						return;
					}
				}
				if (monitor.isCanceled()) {
					monitor.done();
					return;
				}
				// Sends the small files left over after batching; huge files follow separately in
				// parts.
				if (!existingFiles.isEmpty() || !newFiles.isEmpty()) {
					TaskContentHubOperationData taskData = new TaskContentHubOperationData();
					taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.IMPORT_RESOURCE.getRequestTypeId());
					setGitContextInfo(taskData); // will always return true here if all steps before have not failed
					taskData.setExistingImportedResources(existingFiles);
					taskData.setNewImportedResources(newFiles);
					
					TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskData, false);
					// A return code of 6 ends the import early, skipping the huge files, and is
					// passed to importResource for the message.
					if(result != null && result.getReturnCode() == 6){
						mReturnCode = result.getReturnCode();
						mResourceImported = true;
						monitor.done();
						return;
					}
					monitor.worked(existingFiles.size() + newFiles.size());
				}
				importHugeFiles(hugeNewFiles, hugeExistingFiles, monitor);
				monitor.done();
			} catch (IOException e) {
				String message = Messages.getString("ContentHubView.read_content_error") + mPath;
				Log.error(message, e);
				Display.getDefault().syncExec(() ->
						MessageDialog.openError(mProgressMonitorDialog.getShell(), DEFAULT_ERROR_TITLE, message));
				mResourceImported = false;
			}
		}

		public boolean isResourceImported() {
			return mResourceImported;
		}
		
		public int getReturnCode() {
			return mReturnCode;
		}

		/**
		 * Groups files into batches of at most MAX_FILE_SIZE_TO_IMPORT bytes. Example with 4 MB, 4
		 * MB and 2 MB files: the second would make 8 MB, so the first is flushed and the counter
		 * restarts at 4 MB; the third brings it to 6 MB and stays for run. Returns true when
		 * cancelled or an overwrite is declined.
		 */
		private boolean handleFilesAndImportedMaps(IProgressMonitor monitor, Map<String, byte[]> newFiles,
				Map<String, byte[]> existingFiles, Map<String, byte[]> hugeNewFiles,
				Map<String, byte[]> hugeExistingFiles, Path parent) throws IOException {
			int importedBytes = 0;
			for (int i = 0; i < mFileNames.length; i++) {
				if (monitor.isCanceled()) {
					monitor.done();
					return true;
				}
				Path importedFilePath = parent.resolve(mFileNames[i]);
				
				byte[] content = Files.readAllBytes(importedFilePath);
				// The importedBytes > 0 check keeps a single large file from flushing an empty
				// batch. Huge files count toward importedBytes too, although they go to the huge
				// maps.
				if (importedBytes + content.length > MAX_FILE_SIZE_TO_IMPORT && importedBytes > 0) {
					if (!existingFiles.isEmpty() || !hugeExistingFiles.isEmpty()) {
						if (!mImportConfirmed) {
							// Overwrites must be confirmed before the first batch that contains
							// existing files is sent.
							if (!confirmImport(existingFiles, hugeExistingFiles)) {
								monitor.done();
								mResourceImported = false;
								return true;
							}
						}
						mImportConfirmed = true;
					}

					flushImportedMaps(newFiles, existingFiles, monitor);
					importedBytes = 0;			
				}
				importedBytes += content.length;

				// Server path built from the target folder and the file name; when a target entry
				// exists, putImportedFileToCorrectMap uses the entry's view path instead.
				String newResourcePath = new DocumentName(new FolderName(mFolderPath), mFileNames[i]).toString();
				putImportedFileToCorrectMap(newResourcePath, mEntry, newFiles, existingFiles, hugeNewFiles, hugeExistingFiles, content);
			}
			return false;
		}

		/**
		 * Uploads huge files one by one, each with up to three attempts. An attempt fails on a
		 * missing result or a wrong-part answer and then restarts from part 1; after three
		 * failures the file is left out without a message.
		 */
		private void importHugeFiles(HashMap<String, byte[]> hugeNewFiles,
				HashMap<String, byte[]> hugeExistingFiles,
				IProgressMonitor monitor) {
			TaskContentHubOperationData taskData = new TaskContentHubOperationData();
			taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.IMPORT_RESOURCE.getRequestTypeId());
			setGitContextInfo(taskData); // will always return true here if all steps before have not failed

			final int maxAttempts = 3;
			for (Map.Entry<String, byte[]> entry : hugeNewFiles.entrySet()) {
				for (int i = 0; i < maxAttempts; i++) {
					if (importHugeFilesByParts(taskData, entry, false, monitor)) {
						break;
					}
				}
			}
			for (Map.Entry<String, byte[]> entry : hugeExistingFiles.entrySet()) {
				for (int i = 0; i < maxAttempts; i++) {
					if (importHugeFilesByParts(taskData, entry, true, monitor)) {
						break;
					}
				}
			}
		}

		/**
		 * Called from the worker thread, so the dialog runs through Display.syncExec and the
		 * answer is passed out through an AtomicReference. Names from both maps are merged into a
		 * set so each appears once, and focus then returns to the progress dialog.
		 */
		private boolean confirmImport(Map<String, byte[]> existingFiles, Map<String, byte[]> hugeExistingFiles) {
			// The names of both the small and the huge files that would be overwritten.
			Set<String> updatedNames = Stream.concat(existingFiles.keySet().stream(),
					hugeExistingFiles.keySet().stream()).collect(Collectors.toSet());
			AtomicReference<Boolean> result = new AtomicReference<>();
			Display.getDefault().syncExec(() -> {
				StringBuilder sb = new StringBuilder();

				sb.append('\n');
				for (String fileName : updatedNames) {
					sb.append(fileName + "\n");
				}
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
				Shell shell = activeWorkbenchWindow.getShell();
				MessageBox warningDialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
				warningDialog.setText(Messages.getString("ContentHubView.ac_import_dialog_title"));
				warningDialog.setMessage(
						Messages.format("ContentHubView.ac_import_dialog_warning_text", sb.toString()));

				result.set(warningDialog.open() != SWT.CANCEL);
				mProgressMonitorDialog.getShell().forceFocus();
			});
			return result.get();
		}

		private void putImportedFileToExistingFileMap(Map<String, byte[]> existingFiles,
				Map<String, byte[]> hugeExistingFiles, byte[] content, boolean isHuge, String importPath) {
			if (isHuge) {
				hugeExistingFiles.put(importPath, content);
			} else {
				existingFiles.put(importPath, content);
			}
		}

		private void putImportedFileToNewFileMap(Map<String, byte[]> newFiles,
				Map<String, byte[]> hugeNewFiles, byte[] content, boolean isHuge, String importPath) {
			if (isHuge) {
				hugeNewFiles.put(importPath, content);
			} else {
				newFiles.put(importPath, content);
			}
		}
		
		/**
		 * Splits content into ceil(length / 7,000,000) parts; 15,000,000 bytes gives 3 parts of
		 * 7,000,000, 7,000,000 and 1,000,000 bytes, sent as parts 1 to 3. Returns true on success
		 * and also on cancel, so a cancel does not trigger another attempt.
		 */
		private boolean importHugeFilesByParts(TaskContentHubOperationData taskData, Map.Entry<String, byte[]> entry, boolean isFileExisting, IProgressMonitor monitor) {
			int numberOfRequestParts = (int) Math.ceil((double)entry.getValue().length / (double)MAX_FILE_SIZE_TO_IMPORT);
			taskData.setNumberOfRequestParts(numberOfRequestParts);
			int beginIndex = 0;
			for (int i = 0; i < numberOfRequestParts; i++) {
				if (monitor.isCanceled()) {
					monitor.done();
					return true;
				}
				
				byte[] contentPart;
				if (beginIndex + MAX_FILE_SIZE_TO_IMPORT > entry.getValue().length) {
					contentPart = new byte[entry.getValue().length - beginIndex];
					System.arraycopy(entry.getValue(), beginIndex, contentPart, 0,
							entry.getValue().length - beginIndex);
				} else {
					contentPart = new byte[MAX_FILE_SIZE_TO_IMPORT];
					System.arraycopy(entry.getValue(), beginIndex, contentPart, 0, MAX_FILE_SIZE_TO_IMPORT);
				}
				beginIndex += MAX_FILE_SIZE_TO_IMPORT;

				// Only the current part goes into the task, and the other map is emptied so a part
				// from an earlier file is not sent again.
				if (isFileExisting) {
					taskData.setExistingImportedResources(Map.of(entry.getKey(), contentPart));
					taskData.setNewImportedResources(new HashMap<>());
				} else {
					taskData.setNewImportedResources(Map.of(entry.getKey(), contentPart));
					taskData.setExistingImportedResources(new HashMap<>());
				}
				taskData.setRequestPart(i + 1);

				TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskData, false);
				if (result == null || result.isWrongRequestPart()) {
					return false;
				}
			}
			monitor.worked(1);
			return true;
		}
	
		/**
		 * Sends the current batch and clears both maps, so run does not send the same files again;
		 * the result of this request is not checked.
		 */
		private void flushImportedMaps(Map<String, byte[]> newFiles, Map<String, byte[]> existingFiles,
				IProgressMonitor monitor) {
			TaskContentHubOperationData taskData = new TaskContentHubOperationData();
			taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.IMPORT_RESOURCE.getRequestTypeId());
			setGitContextInfo(taskData); // will always return true here if all steps before have not failed
			taskData.setExistingImportedResources(existingFiles);
			taskData.setNewImportedResources(newFiles);
			mServerCommunication.executeContentHubTask(taskData, false);
			monitor.worked(newFiles.size() + existingFiles.size());
			newFiles.clear();
			existingFiles.clear();
		}

		/**
		 * Returns the path of a non-deleted overlay resource whose path equals fileName exactly,
		 * or null.
		 */
		private Path getExistingOverlayResourcePath(String fileName, List<ContentHubResource> allOverlayResources) {
			
			IContentProvider contentProvider = getTreeViewer().getContentProvider();
			if (contentProvider instanceof ContentHubViewLazyTreeContentProvider) {
				for (ContentHubResource resource : allOverlayResources) {
					if (resource.isOverlaid() && resource.getPath().equals(fileName)) {
						if (!State.DELETED.equals(resource.getState())) {
							return Paths.get(resource.getPath());
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * Fetches all overlay resources from the server for each file. Without an entry, a
		 * matching non-deleted overlay makes the file existing, otherwise new; with an entry, an
		 * overlay entry makes it existing and a pristine one new, both at the entry's path. Only
		 * content over 7,000,000 bytes counts as huge.
		 */
		private void putImportedFileToCorrectMap(String newResourcePath, ContentHubViewEntry entry,
				Map<String, byte[]> newFiles, Map<String, byte[]> existingFiles, Map<String, byte[]> hugeNewFiles, Map<String, byte[]> hugeExistingFiles, byte[] content) {
			
			List<ContentHubResource> allOverlayResources = getLockedResources();
			
			boolean isHuge = content.length > MAX_FILE_SIZE_TO_IMPORT;
			if (entry == null) {
				// no entry selected, look up an existing overlay resource by path
				Path existingOverlayResourcePath = getExistingOverlayResourcePath(newResourcePath, allOverlayResources);
				if (existingOverlayResourcePath == null) {
					putImportedFileToNewFileMap(newFiles, hugeNewFiles, content, isHuge, newResourcePath);
				} else {
					putImportedFileToExistingFileMap(existingFiles, hugeExistingFiles, content, isHuge, existingOverlayResourcePath.toString());
				}
			} else {
				if (entry.isOverlaid()) {
					putImportedFileToExistingFileMap(existingFiles, hugeExistingFiles, content, isHuge, entry.getViewPath());
				} else {
					putImportedFileToNewFileMap(newFiles, hugeNewFiles, content, isHuge, entry.getViewPath());
				}
			}
		}
	}

	/**
	 * Key for editors opened by id and version; two identifiers are equal exactly when both id and
	 * version match, and hashCode uses the same two fields, so (42, 3) finds the editor stored
	 * under (42, 3).
	 */
	private class ContentHubViewEntryIdentifier {
		private final long mId;
		private final long mVersion;

		public ContentHubViewEntryIdentifier(long id, long version) {
			mId = id;
			mVersion = version;
		}

		public long getVersion() {
			return mVersion;
		}
		
		public long getId() {
			return mId;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || ContentHubViewEntryIdentifier.class != o.getClass()) return false;
			ContentHubViewEntryIdentifier entryIdentifier = (ContentHubViewEntryIdentifier) o;
			if (mId != entryIdentifier.mId || mVersion != entryIdentifier.mVersion) return false;
			return true;
		}
		
		@Override
		public int hashCode() {
			int result = getClass().hashCode();
			result = 31 * result + (Long.hashCode(mVersion) + Long.hashCode(mId));
			return result;
		}
	}
	
	/**
	 * One side of a compare editor. Type txt makes the compare framework use its text viewer. Only
	 * overlay resources are editable, and setContent stores edits so saveChanges can compare them
	 * with the original bytes.
	 */
	private class ContentHubViewCompareItem  implements IStreamContentAccessor, ITypedElement, IModificationDate, IEditableContent {
		private byte[] mContents;
		private String mName;
		private ContentHubResource mResource;

		ContentHubViewCompareItem(String name, byte[] contents, ContentHubResource resource) {
			mName= name;
			mContents= contents;
			mResource = resource;
		}
		public InputStream getContents() throws CoreException {
			return new ByteArrayInputStream(mContents);
		}
		public ContentHubResource getResource() {
			return mResource;
		}
		public byte[] getContentBytes() {
			return mContents;
		}
		public Image getImage() {
			return null;
		}
		public long getModificationDate() {
			return 0;
		}
		public String getName() {
			return mName;
		}
		public String getType() {
			return "txt";
		}
		public boolean isEditable() {
			return mResource.isOverlaid();
		}
		public ITypedElement replace(ITypedElement dest, ITypedElement src) {
			return null;
		}
		public void setContent(byte[] newContent) {
			mContents= newContent;
		}
	}
	
	/**
	 * Keeps the original contents of both sides so saveChanges can tell which side was edited and
	 * upload only that side.
	 */
	private class ContentHubViewCompareInput extends CompareEditorInput  {
		private String mLeftViewPath;
		private byte[] mLeftContent;
		private String mRightViewPath;
		private byte[] mRightContent;
		private DiffNode mDiffNode;
		private ContentHubResource mLeftResource;
		private ContentHubResource mRightResource;

		public ContentHubViewCompareInput(String leftName, byte[] leftContent,
				String rightName, byte[] rightContent,
				ContentHubResource leftResource, ContentHubResource rightResource,
				CompareConfiguration compareConfiguration) {
			super(compareConfiguration);
			mLeftViewPath= leftName;
			mLeftContent= leftContent;
			mRightViewPath= rightName;
			mRightContent= rightContent;
			mLeftResource = leftResource;
			mRightResource = rightResource;
		}

		/**
		 * A new diff node is built on each call and kept, because saveChanges reads the edited
		 * items back from it.
		 */
		protected Object prepareInput(IProgressMonitor pm) {
			ContentHubViewCompareItem left = new ContentHubViewCompareItem(mLeftViewPath, mLeftContent, mLeftResource);
			ContentHubViewCompareItem right = new ContentHubViewCompareItem(mRightViewPath, mRightContent,
					mRightResource);
			mDiffNode = new DiffNode(left, right);
			return mDiffNode;
		}

		/**
		 * super.saveChanges comes first so viewer edits reach the items. Both sides edited on the
		 * same path: the user picks one side; both edited on different paths: both are saved; one
		 * side edited: only that side is saved. A cancelled side choice leaves the editor dirty.
		 */
		@Override
		public void saveChanges(IProgressMonitor monitor) throws CoreException {		
			super.saveChanges(monitor);
			ContentHubViewCompareItem leftItem = (ContentHubViewCompareItem) mDiffNode.getLeft();
			ContentHubViewCompareItem rightItem = (ContentHubViewCompareItem) mDiffNode.getRight();
			boolean leftChanged= !Arrays.equals(leftItem.getContentBytes(), mLeftContent);
			boolean rightChanged= !Arrays.equals(rightItem.getContentBytes(), mRightContent);
			CompareConfiguration cc = getCompareConfiguration();
			if (leftChanged && rightChanged) {
				if (mLeftViewPath.equals(mRightViewPath)) {
					List<String> sides = new ArrayList<String>();
					sides.add(cc.getLeftLabel(null));
					sides.add(cc.getRightLabel(null));
					String selected = createSelectSideToSaveDialog(sides);
					if (selected == null) {
						setDirty(true);
					} else if (selected.equals(cc.getLeftLabel(null))) {
						manageOneSideSave(true, leftItem);
					} else if (selected.equals(cc.getRightLabel(null))) {
						manageOneSideSave(false, rightItem);
					}
				} else {
					manageTwoSideSave(leftItem, rightItem);
				}
			} else if (leftChanged) {
				manageOneSideSave(true, leftItem);
			} else if (rightChanged) {
				manageOneSideSave(false, rightItem);
			}
		}
		
		private String createSelectSideToSaveDialog(Collection<String> nodes) {

			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			ContentHubViewSelectSideToSaveDialog selectSideToSaveDialog = new ContentHubViewSelectSideToSaveDialog(
					shell, nodes);
			if (selectSideToSaveDialog.open() == org.eclipse.jface.dialogs.Dialog.OK) {
				return selectSideToSaveDialog.getSelection();
			}
			return null;
		}

		/**
		 * Saves both sides in one request and expects two resources back; otherwise the editor
		 * stays dirty. The editor closes only when the active editor shows this input, and after a
		 * conflict no new compare editor opens. Otherwise the new blobs are fetched and compared.
		 */
		private void manageTwoSideSave(ContentHubViewCompareItem leftItem,
				ContentHubViewCompareItem rightItem) {
			boolean isConflict = false;
			HashMap<ContentHubResource, byte[]> resources = new HashMap<>();
			ContentHubResource leftResource = leftItem.getResource();
			ContentHubResource rightResource = rightItem.getResource();
			resources.put(leftResource, leftItem.getContentBytes());
			resources.put(rightResource, rightItem.getContentBytes());
			if (isResourceInConflict(leftResource) || isResourceInConflict(rightResource)) {
				isConflict = true;
			}
			List<ContentHubResource> newResources = saveFromCompareEditor(resources);
			if (newResources.isEmpty() || newResources.size() != 2) {
				setDirty(true);
				return;
			}
			IEditorPart currentEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();
			if (currentEditor == null || currentEditor.getEditorInput() != this) {
				Log.warn("Compare editor could not be closed.");
				return;
			}
			
			ContentHubResourceBlob leftResourceBlob = getOverlayResourceBlob(newResources.get(1));
			ContentHubResourceBlob rightResourceBlob = getOverlayResourceBlob(newResources.get(0));
			if (leftResourceBlob == null) {
				String leftViewPath = ContentHubViewEntry.getPathWithoutRoot(newResources.get(1).getPath());
				createNoBlobErrorDialog(leftViewPath);
				return;
			}	
					
			byte[] leftContent = leftResourceBlob.getResourceContent();
			if (rightResourceBlob == null) {
				String rightViewPath = ContentHubViewEntry.getPathWithoutRoot(newResources.get(0).getPath());
				createNoBlobErrorDialog(rightViewPath);
				return;
			}
			
			byte[] rightContent = rightResourceBlob.getResourceContent();
			
			ContentHubView.this.getSite().getPage().closeEditor(currentEditor, false);
			
			if (isConflict) {
				return;
			}
			
			openNewCompareEditor(leftContent, rightContent,
					newResources.get(1), newResources.get(0));
		}
		
		/**
		 * A failed or declined save marks only that side dirty again. On success the saved side
		 * shows the saved bytes under the returned resource, the other side keeps its original
		 * content and resource, and the editor is reopened unless the resource was in conflict.
		 */
		private void manageOneSideSave(boolean saveLeft, ContentHubViewCompareItem compareItem) {
			boolean isConflict = false;
			HashMap<ContentHubResource, byte[]> resources = new HashMap<>();
			ContentHubResource resource = compareItem.getResource();
			if (isResourceInConflict(resource)) {
				isConflict = true;
			}
			resources.put(resource, compareItem.getContentBytes());
			List<ContentHubResource> newResources = saveFromCompareEditor(resources);
			if (newResources.isEmpty()) {
				if (saveLeft) {
					setLeftDirty(true);
				} else {
					setRightDirty(true);
				}
				return;
			}
			IEditorPart currentEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();
			if (currentEditor == null || currentEditor.getEditorInput() != this) {
				Log.warn("Compare editor could not be closed.");
				return;
			}
			
			byte[] leftContent;
			byte[] rightContent;
			ContentHubResource leftResource;
			ContentHubResource rightResource;
			if (saveLeft) {
				leftContent = compareItem.getContentBytes();
				rightContent = mRightContent;
				leftResource = newResources.get(0);
				rightResource = mRightResource;
			} else {
				leftContent = mLeftContent;
				rightContent = compareItem.getContentBytes();
				leftResource = mLeftResource;
				rightResource = newResources.get(0);
			}
			
			ContentHubView.this.getSite().getPage().closeEditor(currentEditor, false);
			
			if (isConflict) {
				return;
			}
			
			openNewCompareEditor(leftContent, rightContent, leftResource, rightResource);
		}

		/**
		 * Splits the edits into existing or new imports by checking the server, confirms, and for
		 * conflicted resources asks again and resolves them before the upload. Success requires
		 * one returned resource per input; otherwise an error dialog lists the paths and an empty
		 * list is returned.
		 */
		private List<ContentHubResource> saveFromCompareEditor(HashMap<ContentHubResource, byte[]> resources) {
			HashMap<String, byte[]> newResources = new HashMap<>();
			HashMap<String, byte[]> existingResources = new HashMap<>();
			for (Map.Entry<ContentHubResource, byte[]> resource : resources.entrySet()) {
				if (isStillExistingOverlayResource(Paths.get(ContentHubViewEntry.getPathWithoutRoot(resource.getKey().getPath())))) {
					existingResources.put(ContentHubViewEntry.getPathWithoutRoot(resource.getKey().getPath()), resource.getValue());
				} else {
					newResources.put(ContentHubViewEntry.getPathWithoutRoot(resource.getKey().getPath()), resource.getValue());
				}
			}
			if (!confirmSaveFromEditor(newResources.keySet(), existingResources.keySet(), false)) {
				return Collections.emptyList();
			}
			List<ContentHubResource> conflictedResources = resources.keySet().stream().filter(
				ContentHubView::isResourceInConflict).collect(Collectors.toList());
			if (!conflictedResources.isEmpty()) {
				if (!confirmConflictSaveFromEditor(conflictedResources)) {
					return Collections.emptyList();
				}
				for (ContentHubResource conflictedResource : conflictedResources) {
					setResourceStateToModify(conflictedResource);
					
					handleRelatedResourcesAfterConflictResolution(conflictedResource);
				}
			}
			TaskContentHubOperationData taskData = new TaskContentHubOperationData();
			taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.IMPORT_RESOURCE.getRequestTypeId());
			setGitContextInfo(taskData); // will always return true here if all steps before have not failed
			taskData.setExistingImportedResources(existingResources);
			taskData.setNewImportedResources(newResources);
			TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskData, true);
			if (result != null && resources.size() == result.getResources().size()) {
				return result.getResources();
			}
			StringBuilder sb = new StringBuilder();
			sb.append('\n');
			for (ContentHubResource resource : resources.keySet()) {
				sb.append(ContentHubViewEntry.getPathWithoutRoot(resource.getPath()));
			}
			createOpenEditorErrorDialog(sb.toString(), null);
			return Collections.emptyList();
		}
	}

	/**
	 * Checkbox list of resources. It works on a copy of the initially checked collection, and on
	 * OK rebuilds that copy from mAllResources, so the result holds objects from the full list.
	 */
	private class ContentHubViewSelectResourcesDialog extends org.eclipse.jface.dialogs.Dialog {
		private Collection<ContentHubResource> mAllResources;
		private Collection<ContentHubResource> mCheckedResources;
		private Table mTable;
		private Button mOkButton;
		private String mMessage;
		private String mTitle;
		private boolean mCompareModifiedBy;
		private boolean mShowBlockedStates;
		private boolean mShowConflictStates;

		public ContentHubViewSelectResourcesDialog(Shell parentShell, Collection<ContentHubResource> allResources,
				Collection<ContentHubResource> checkedResources, String message, String title, boolean compareModifiedBy, boolean showBlockedStates, boolean showConflictStates) {
			super(parentShell);
			mAllResources = allResources;
			mCheckedResources = new ArrayList<>(checkedResources);
			mMessage = message;
			mTitle = title;
			mCompareModifiedBy = compareModifiedBy;
			mShowBlockedStates = showBlockedStates;
			mShowConflictStates = showConflictStates;
		}

		public Collection<ContentHubResource>  getCheckedResources() {
			return mCheckedResources;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			mOkButton = createButton(parent, IDialogConstants.OK_ID,
					IDialogConstants.OK_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID,
					IDialogConstants.CANCEL_LABEL, false);
		}
		
		private void enableOkButton() {
			// OK is enabled only while at least one row is checked; table selection events, which
			// checkbox clicks also fire, recompute this.
			mOkButton.setEnabled(Arrays.stream(mTable.getItems()).anyMatch(TableItem::getChecked));
		}
		
		protected boolean isResizable() {
			return true;
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			GridData gridData;
			Composite dialog = (Composite) super.createDialogArea(parent);
			GridLayout dialogLayout = new GridLayout(1, false);
			dialog.setLayout(dialogLayout);
			dialogLayout.marginLeft = 8;
			dialogLayout.marginRight = 8;

			Label message = new Label(dialog, SWT.WRAP);
			message.setLayoutData(new GridData(SWT.NONE, SWT.TOP, true, false));
			message.setText(mMessage);

			new Label(dialog, SWT.NONE);
			
			TableViewer viewer = new TableViewer(dialog, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);
			mTable = viewer.getTable();
			
			viewer.setLabelProvider(new StyledCellLabelProvider() {
				 @Override
				 public void update(ViewerCell cell) {
					if (cell.getElement() instanceof ContentHubResource) {
						createItemText(cell);
					}
				 } 
			});
			viewer.setContentProvider(new ArrayContentProvider());
			viewer.setInput(mAllResources);
			for (TableItem item : mTable.getItems()) {
				ContentHubResource resource = (ContentHubResource) item.getData();
				// A row starts checked when a checked resource has the same id, content hash and
				// name; object identity is not compared, so the checked resources may be separate
				// instances.
				boolean check = mCheckedResources.stream().anyMatch(checkedResource ->
						checkedResource.getId() == resource.getId()
						&& checkedResource.getContentHash().equals(resource.getContentHash())
						&& checkedResource.getName().equals(resource.getName()));				
				item.setChecked(check);
			}
			
			mTable.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					enableOkButton();
				}
			});

			gridData = new GridData();
			gridData.widthHint = convertWidthInCharsToPixels(60);
			gridData.heightHint = convertWidthInCharsToPixels(2);
			gridData.grabExcessVerticalSpace = true;
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = SWT.FILL;
			gridData.verticalAlignment = SWT.FILL;

			mTable.setLayoutData(gridData);
			
			Composite controlButtons = new Composite(dialog, SWT.NONE);

			GridLayout controlButtonsLayout = new GridLayout(2, true);
			controlButtonsLayout.marginRight = -6;
			GridData controlButtonsLayoutData = new GridData(SWT.END, SWT.CENTER, false, false);

			controlButtons.setLayout(controlButtonsLayout);
			controlButtons.setLayoutData(controlButtonsLayoutData);
			
			Button selectAllButton = new Button(controlButtons, SWT.PUSH);
			selectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			selectAllButton.setText(Messages.getString("ContentHubView.select_resources_dialog_select_all_button"));				
			selectAllButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Arrays.stream(mTable.getItems()).forEach(tableItem -> tableItem.setChecked(true));
					mOkButton.setEnabled(true);
				}
			});		
			
			Button deselectAllButton = new Button(controlButtons, SWT.PUSH);
			deselectAllButton.setText(Messages.getString("ContentHubView.select_resources_dialog_deselect_all_button"));				
			deselectAllButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Arrays.stream(mTable.getItems()).forEach(tableItem -> tableItem.setChecked(false));
					mOkButton.setEnabled(false);
				}
			});
				
			return dialog;
		}

		/**
		 * The label is the root-less path with optional suffixes: the lock owner when owner
		 * comparison is on and another user modified the overlay, plus blocked or conflict
		 * markers. For a pristine resource with owner comparison on, its overlay supplies owner
		 * and state. Everything from the first suffix on is red.
		 */
		private void createItemText(ViewerCell cell) {	
			ContentHubResource resource = (ContentHubResource) cell.getElement();
			if (mCompareModifiedBy && !resource.isOverlaid()) {
				ContentHubResource overlayResource = ((ContentHubViewLazyTreeContentProvider) mViewer
						.getContentProvider()).findOverlayResource(resource);
				if (overlayResource != null) {
					resource = overlayResource;
				}
			}

			StringBuilder sb = new StringBuilder();
			MTextUser user = mUserHelper.getUserByGUID(resource.getModifiedBy());
			sb.append(ContentHubViewEntry.getPathWithoutRoot(resource.getPath()));
			String lockedBy = Messages.getString("ContentHubView.select_resources_dialog_locked_by");
			if (mCompareModifiedBy && !resource.getModifiedBy().equals(mCurrentUserGuid)) {
				if (user != null && resource.isOverlaid()) {
					sb.append(" (");
					sb.append(lockedBy);
					sb.append(" \"");
					sb.append(user.getPresentationName());
					sb.append("\")");
				}
			}

			String blocked = Messages.getString("ContentHubView.select_resources_dialog_blocked");
			if (mShowBlockedStates) {
				if (resource.getState() == State.BLOCKED_PUBLISH || resource.getState() == State.BLOCKED_UNLOCK) {
					sb.append(" (");
					sb.append(blocked);
					sb.append(")");
				}
			}

			String inConflict = Messages.getString("ContentHubView.select_resources_dialog_in_conflict");
			if (mShowConflictStates) {
				if (resource.getState() == State.CONFLICT_PUBLISH || resource.getState() == State.CONFLICT_UNLOCK) {
					sb.append(" (");
					sb.append(inConflict);
					sb.append(")");
				}
			}

			String text = sb.toString();
			cell.setText(text);

			// indexOf(text) minus one is the opening parenthesis before that suffix; a missing
			// suffix gives -2, which the search below ignores.
			int postfixLockedBy = text.indexOf(lockedBy) - 1;
			int postfixBlocked = text.indexOf(blocked) - 1;
			int postfixInConflict = text.indexOf(inConflict) - 1;
			int postfix = getSmallestValueBiggerThanX(-1, postfixLockedBy, postfixBlocked, postfixInConflict);

			if (postfix >= 0) {
				StyleRange styledRange = new StyleRange(postfix, text.length() - postfix,
						Display.getCurrent().getSystemColor(SWT.COLOR_RED), null);
				StyleRange[] range = { styledRange };
				cell.setStyleRanges(range);
			}

		}
		/**
		 * Returns the smallest value that is at least x, or -1 when none is; with x = -1 and
		 * values -2, 10 and 4 it returns 4.
		 */
		private static int getSmallestValueBiggerThanX(final int x, final int... values) {
			int pos = -1;
			for (int i = 0; i < values.length; i++) {
				if (values[i] >= x && (pos == -1 || values[pos] > values[i])) {
					pos = i;
				}
			}
			return pos >= 0 ? values[pos] : -1;
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(mTitle);
		}

		@Override
		protected Point getInitialSize() {
			return new Point(650, 600);
		}

		@Override
		protected void okPressed() {
			// Checked rows are matched back to the full list by root-less path, so every resource
			// in that list sharing a checked path is returned.
			mCheckedResources.clear();
			List<Object> checkedItems = Arrays.stream(mTable.getItems()).filter(TableItem::getChecked)
					.map(item -> ContentHubViewEntry.getPathWithoutRoot(((ContentHubResource) item.getData()).getPath())).collect(Collectors.toList());
			mAllResources.stream().filter(resource -> checkedItems.contains(ContentHubViewEntry.getPathWithoutRoot(resource.getPath())))
					.forEach(mCheckedResources::add);
			super.okPressed();
		}
	}

}
