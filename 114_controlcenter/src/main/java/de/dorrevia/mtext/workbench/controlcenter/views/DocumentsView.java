/*
 * Shows, as a lazy Eclipse tree, the documents or resources of the folder picked in FolderView,
 * with their versions as expandable child rows, and runs the open, preview, export, import,
 * delete, unlock and versioning actions on the selection. A FolderView selection sets mFolder and
 * its label, then refreshViewContents sets the folder as tree input, and
 * DocumentsViewLazyContentProvider pulls filtered rows from a folder iterator in read-ahead
 * blocks. Opening and exporting both load content through getResourceContents and the activation
 * server's resource provider. Each editor input opened with a DocumentInformation registers it in
 * mOpenedDocuments, and RemoteProvider answers version, print-list and version-open requests only
 * for those documents. createPartControl must create the viewer before the content provider is
 * set, and must make the actions before the menus and toolbars that hold them.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.FilterComparison;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.ModelDocumentInformation;
import de.dorrevia.mtext.api.OrFilter;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.api.StringFilter;
import de.dorrevia.mtext.api.TextDocumentInformation;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.client.impl.server.CreateTextDocumentConfiguration;
import de.dorrevia.mtext.client.impl.server.DocumentInformationImpl;
import de.dorrevia.mtext.client.impl.server.FolderAccessRightsImpl;
import de.dorrevia.mtext.client.impl.server.JobImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.PrintErrorResultSet;
import de.dorrevia.mtext.clientserver.TaskExportDocumentData;
import de.dorrevia.mtext.clientserver.TaskPrintDocumentData;
import de.dorrevia.mtext.clientserver.TaskResultExportDocument;
import de.dorrevia.mtext.clientserver.TaskResultPrintLst;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.ui.AbstractServerSideProvider;
import de.dorrevia.mtext.editor.ui.DocumentOpenRightsException;
import de.dorrevia.mtext.editor.ui.DocumentStorageException;
import de.dorrevia.mtext.editor.ui.EditorActionOpenData;
import de.dorrevia.mtext.editor.ui.IErrorDialogProvider;
import de.dorrevia.mtext.editor.ui.PreviewWindow;
import de.dorrevia.mtext.editor.ui.RetrievePrintLstResult;
import de.dorrevia.mtext.editor.ui.ShowWindowConfiguration;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.internalapi.activation.DocumentsException;
import de.dorrevia.mtext.internalapi.activation.IProjectFolder;
import de.dorrevia.mtext.internalapi.activation.IResourceInformation;
import de.dorrevia.mtext.internalapi.activation.IResourceVersion;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.escapers.FilenameEscaper;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceServerSideProvider;
import de.dorrevia.mtext.workbench.common.util.MemoryBasedEditorInput;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.dialog.ChangeVersioningDialog;
import de.dorrevia.mtext.workbench.controlcenter.dialog.DocumentSearchFilterDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileSystem;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.services.IDisposable;

/**
 * View listing the documents of the selected folder.
 */
public class DocumentsView extends AbstractActiveServerColumnsView {
	/* captions for overwrite dialog if multiple documents are exported */
	private static final String[] CONFIRM_OVERWRITE_MULTIPLE_LABELS = { Messages
			.getString("DocumentsView.CAPTION_YES"),
			Messages.getString("DocumentsView.CAPTION_YES_ALL"),
			Messages.getString("DocumentsView.CAPTION_NO"),
			Messages.getString("DocumentsView.CAPTION_CANCEL") };

	/* captions for overwrite dialog if single document is exported */
	private static final String[] CONFIRM_OVERWRITE_SINGLE_LABELS = { Messages
			.getString("DocumentsView.CAPTION_YES"), Messages.getString("DocumentsView.CAPTION_NO") };

	/**
	 * Memento key for the last export directory: init reads it into mLastSelectedExportDirectory
	 * and saveState writes it back, so the export dialog opens there in the next session.
	 */
	private static final String EXPORT_DIRECTORY_MEMENTO_KEY = "exportDirectory"; //$NON-NLS-1$

	/**
	 * Perspective shown before opening a TONIC_DOCUMENT_CONTAINER, and also before any other
	 * document when the classic perspective is not registered.
	 */
	private static final String TONIC_PERSPECTIVE_ID = "de.dorrevia.mtext.tonic.workbench.core.tonicPerspective"; //$NON-NLS-1$

	/**
	 * Perspective shown before opening any non-Tonic content, provided the registry knows this id.
	 */
	private static final String CLASSIC_PERSPECTIVE_ID = "de.dorrevia.mtext.workbench.product.perspective"; //$NON-NLS-1$

	public static final String DOCUMENTS_VIEW_ID = "de.dorrevia.mtext.workbench.controlcenter.views.DocumentsView"; //$NON-NLS-1$

	/**
	 * The action fields are filled by makeActions, which has to run before hookContextMenu and
	 * contributeToActionBars add them; updateUI recomputes their enablement from the selection,
	 * the filter and the user permissions.
	 */
	private Action mActionOpenInEditor;

	private Action mActionPreviewDocument;

	private Action mActionExportDocument;

	private Action mActionDeleteDocument;

	private Action mActionUnlockDocument;

	private Action mActionRefreshDocuments;

	private Action mActionSetSearchFilter;

	private Action mActionResetSearchFilter;

	private Action mActionChangeVersioning;

	private Action mActionImportDocument;

	/**
	 * Folder whose contents are listed, taken from the FolderView selection; null when nothing is
	 * selected or after a disconnect, and then the tree shows no rows.
	 */
	private Folder mFolder;

	/**
	 * Search filter from the filter dialog; the lazy provider passes it to the folder when it
	 * builds a new iterator. Null means no search filter, and resetCurrentFolder also sets it to
	 * null.
	 */
	private Filter mFilter;

	/**
	 * Text appended to the folders caption in the content description; "\\" for the root folder,
	 * and null means the "no folder selected" text is shown.
	 */
	private String mFolderLabel;

	/**
	 * Last directory confirmed in the export dialog, preset as that dialog's filter path; null
	 * until the first export or a restored memento.
	 */
	private String mLastSelectedExportDirectory;

	private DocumentListFilter mDocumentListFilter;

	/**
	 * Document information of every editor input opened from this view that carried one; the
	 * DocumentsViewEditorInput constructor adds it, its dispose removes it, and RemoteProvider
	 * searches this list.
	 */
	private final ArrayList<DocumentInformation> mOpenedDocuments = new ArrayList<>();

	/**
	 * One instance, registered with the workspace server-side provider in the constructor and
	 * unregistered in dispose with the same reference.
	 */
	private final RemoteProvider mRemoteProvider = new RemoteProvider();

	/**
	 * filter method; filter bit 1 hides documents, bit 2 hides models
	 * 
	 * @param item the item to filter
	 * @param filter
	 * @return false to filter out
	 */
	private boolean filter(Object item, AbstractTreeFilter filter) {
		// Worked example of the bit test: filter value 3 drops both text documents and models, 1
		// drops only text documents, 0 keeps everything; items of any other class are always kept.
		if (item instanceof TextDocumentInformation) {
			if ((filter.getFilterValue() & 1) != 0) {
				return false;
			}
		} else if (item instanceof ModelDocumentInformation) {
			if ((filter.getFilterValue() & 2) != 0) {
				return false;
			}
		} else if (item instanceof IResourceInformation) {
			// Project folders deliver IResourceInformation rows, so their resource type is tested
			// against the same two bits; types other than DOCUMENT and MODEL pass.
			ResourceType type = ((IResourceInformation) item).getResourceType();
			switch (type) {
			case DOCUMENT:
				if ((filter.getFilterValue() & 1) != 0) {
					return false;
				}
				break;
			case MODEL:
				if ((filter.getFilterValue() & 2) != 0) {
					return false;
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * get folder resources iterator
	 * 
	 * @param folder
	 * @param filter
	 * @return iterator
	 */
	protected Iterator getFolderResourceIterator(Folder folder, Filter filter) {
		// The filter is stored on the folder object itself and stays there until the next call
		// replaces it; a null filter is passed through as well.
		folder.setFilter(filter);
		Iterator it;
		// Project folders list resource information of every type, while other folders list text
		// document information only.
		if (folder instanceof IProjectFolder) {
			it = ((IProjectFolder) folder).getResourceInformation();
		} else {
			it = folder.getTextDocumentInformation();
		}
		return it;
	}

	/**
	 * constructor
	 */
	public DocumentsView() {
		// Registering here lets editors ask this view for versions, print lists and old versions
		// of documents opened from it; dispose must unregister the same object.
		WorkspaceServerSideProvider serverSideProvider = CommonPlugin.getInstance()
				.getServerSideProvider();
		serverSideProvider.addRemoteDocumentProvider(mRemoteProvider);
	}

	@Override
	public void dispose() {
		WorkspaceServerSideProvider serverSideProvider = CommonPlugin.getInstance()
				.getServerSideProvider();
		serverSideProvider.removeRemoteDocumentProvider(mRemoteProvider);
		super.dispose();
	}

	/*
	 * @see de.dorrevia.mtext.workbench.controlcenter.views.AbstractActiveServerColumnsView#
	 * getColumns ()
	 */
	@Override
	protected AbstractViewColumns getColumns() {
		// Created on first use, so createAll, initTableViewer and the column listener all share
		// one instance.
		if (mColumns == null) {
			mColumns = new DocumentsTreeColumns();
		}
		return mColumns;
	}

	/**
	 * @return document list filter
	 */
	protected DocumentListFilter getDocumentListFilter() {
		// Created on first use and shared by the pull-down menu, the toolbar and the lazy content
		// provider, which passes it to filter for every row.
		if (mDocumentListFilter == null) {
			mDocumentListFilter = new DocumentListFilter();
		}
		return mDocumentListFilter;
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		// A fresh view gets no memento, and the export directory then stays null.
		if (memento != null) {
			mLastSelectedExportDirectory = memento.getString(EXPORT_DIRECTORY_MEMENTO_KEY);
		}
	}

	@Override
	public void saveState(IMemento memento) {
		if (memento != null) {
			// Only the export directory is kept in the memento; the sorting column and direction
			// go to the plugin preferences instead.
			memento.putString(EXPORT_DIRECTORY_MEMENTO_KEY, mLastSelectedExportDirectory);
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		HelpIds.setHelpContextId(parent, "ID_DocumentsView"); //$NON-NLS-1$

		// createAll creates mViewer, so it has to come before the content and label providers are
		// set; makeActions must run before hookContextMenu and contributeToActionBars add the
		// actions.
		createAll(parent);

		mViewer.setContentProvider(new DocumentsViewLazyContentProvider());
		mViewer.setLabelProvider(new ViewLabelProvider());
		// The view site is only a placeholder input; refreshView replaces it with the one-element
		// folder array the lazy provider expects.
		mViewer.setInput(getViewSite());
		getSite().setSelectionProvider(mViewer);
		makeActions();
		hookContextMenu();
		contributeToActionBars();

		loadSettings();
		refreshView();
	}

	@Override
	public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection) {
		// A null part clears the folder, search filter and label without refreshing the tree; only
		// the action states are updated below.
		if (sourcepart == null) {
			resetCurrentFolder();
		} else if (sourcepart instanceof FolderView) {
			if (selection != null && !selection.isEmpty()) {
				if (selection instanceof IStructuredSelection) {
					// Only the first selected element counts. A non-folder clears the folder, but
					// the label is changed only for folder objects, so the previous label remains
					// otherwise.
					Object selected = ((IStructuredSelection) selection).getFirstElement();
					if (selected instanceof Folder) {
						setCurrentFolder((Folder) selected);
						// The stored sort preferences are applied to the newly selected folder, so
						// its listing follows the current column header state.
						DocumentsTreeColumns.setFolderSorting((Folder) selected, getSortingColumn(),
								isSortingAscending());
					} else {
						setCurrentFolder(null);
					}
					if (selected instanceof RootFolder) {
						setCurrentFolderLabel("\\");
					} else if (selected instanceof AbstractFolder) {
						setCurrentFolderLabel(((AbstractFolder) selected).getQualifiedName());
					}
				}
			}
			// The refresh runs for every FolderView selection, even an empty one; if the folder
			// has been deleted, the exception is dropped and the rows already shown stay.
			try {
				refreshViewContents();
			} catch (FolderDeletedException e) {
				// Folder not available anymore, no changes in the view
			}
		}
		updateUI();
	}

	/**
	 * @return preference value
	 */
	public int getSortingColumn() {
		// Shared key with setSortingColumn; an unset int preference reads as 0, the first column.
		IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
		int sortingColumn = preferenceStore
				.getInt("documentsViewSortingColumn"); //$NON-NLS-1$
		return sortingColumn;
	}

	/**
	 * sets preference value
	 * 
	 * @param sortingColumn
	 */
	public void setSortingColumn(int sortingColumn) {
		IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
		preferenceStore.setValue("documentsViewSortingColumn", //$NON-NLS-1$
				sortingColumn);
	}

	/**
	 * @return preference value
	 */
	public boolean isSortingAscending() {
		// An unset boolean preference reads as false, which means descending order.
		IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
		boolean sortingAscending = preferenceStore
				.getBoolean("documentsViewSortingAscending"); //$NON-NLS-1$
		return sortingAscending;
	}

	/**
	 * sets preference value
	 * 
	 * @param sortingAscending
	 */
	public void setSortingAscending(boolean sortingAscending) {
		IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
		preferenceStore.setValue("documentsViewSortingAscending", //$NON-NLS-1$
				sortingAscending);
	}

	@Override
	public void refreshView() {
		refreshViewContents();
	}

	/**
	 * refresh view contents
	 */
	protected void refreshViewContents() {
		// The description and viewer updates are packed into one Runnable and handed to
		// CommonPlugin.syncExec; this method is reached from UI actions and also from server
		// callbacks such as activationEnd.
		Runnable r = new Runnable() {
			public void run() {
				// Example: with the label "\\Sales", the description is the folders caption
				// followed by "\\Sales".
				StringBuffer s = new StringBuffer(Messages.getString("Common.title_folders")); //$NON-NLS-1$
				String folderLabel = getCurrentFolderLabel();
				if (folderLabel == null) {
					s.append(Messages.getString("Common.title_no_folders_selected")); //$NON-NLS-1$
				} else {
					s.append(folderLabel);
				}
				setContentDescription(s.toString());
				refreshDocumentListInternal();
			}
		};
		CommonPlugin.syncExec(r);
	}

	private void refreshDocumentListInternal() {
		refreshColumns();

		if (mViewer != null) {
			// The input is a one-element array wrapping the current folder, which may be null; the
			// lazy provider only produces rows when element 0 is a Folder. Each AbstractFolder in
			// it is refreshed before mViewer.refresh, and that refresh also makes the provider
			// drop its cached rows.
			mViewer.setInput(new Object[] { getCurrentFolder() });
			Object selected = mViewer.getInput();
			if (selected != null && selected instanceof Object[]) {
				for (Object object : (Object[]) selected) {
					if (object != null && object instanceof AbstractFolder) {
						((AbstractFolder) object).refresh();
					}
				}
			} else {
				mViewer.setInput(getViewSite());
			}
			mViewer.refresh();
		}
	}

	private void createAll(Composite parent) {
		// SWT style bits for a virtual multi-selection tree
		int style = 268536578;
		setControl(new Tree(parent, style));
		// Create table viewer
		mViewer = new TreeViewer(getTree()) {
			@Override
			public void refresh() {
				IContentProvider provider = getContentProvider();
				if (provider != null && provider instanceof DocumentsViewLazyContentProvider) {
					((DocumentsViewLazyContentProvider) provider).requestRefresh();
				}
				super.refresh();
			}
		};
		mViewer.setUseHashlookup(true);
		mColumnsListener = new TreeColumnsListener(getTreeViewer(), getColumns()) {
			@Override
			public void setSortingCallback(int columnIndex, int dir) {
				// A header click applies the new order to the current folder and stores it in the
				// preferences, with SWT.UP meaning ascending, so selectionChanged can reapply it
				// to the next folder.
				super.setSortingCallback(columnIndex, dir);
				DocumentsTreeColumns.setFolderSorting(DocumentsView.this.getCurrentFolder(), columnIndex,
						dir == SWT.UP);
				DocumentsView.this.setSortingColumn(columnIndex);
				DocumentsView.this.setSortingAscending(dir == SWT.UP);

				// column 2 also sorts the versions
				if (columnIndex == 2) {
					// Column 2 also flips the order of version child rows; this only changes the
					// index mapping in updateElementsInternal and does not refresh the tree by
					// itself.
					IContentProvider provider = DocumentsView.this.mViewer.getContentProvider();
					if (provider != null
							&& provider instanceof DocumentsViewLazyContentProvider) {
						((DocumentsViewLazyContentProvider) provider)
								.setVersionsSortOrder(dir);
					}
				}
			}
		};
		initTable(parent);
		initTableViewer();
	}

	private void initTable(Composite parent) {
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 3;
		getTree().setLayoutData(gridData);
		getTree().setLinesVisible(true);
		getTree().setHeaderVisible(true);
		// A double click does the same as the open action, on the whole current selection.
		getTree().addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseDoubleClick(MouseEvent e) {
				openSelectedDocumentsInEditor();
			}

		});
		super.initColumns();
	}

	private void initTableViewer() {
		mViewer.setUseHashlookup(true);
		mViewer.setColumnProperties(getColumns().getColumnNames());
		// The initial order is column 0 ascending; a directional sorter gets the direction, and
		// the tree header shows the same direction.
		ViewerSorter sorter = getColumns().getColumnSorter(0);
		if (sorter instanceof IDirectionalSorter) {
			((IDirectionalSorter) sorter).setDirection(SWT.UP);
		}
		getTree().setSortDirection(SWT.UP);
		mViewer.setSorter(sorter);
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// With remove-all-when-shown, the listener rebuilds the context menu from the action
		// fields each time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				DocumentsView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(mViewer.getControl());
		mViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, mViewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
		// The workbench-wide refresh and find commands are routed to this view's refresh and
		// search filter actions while it is active.
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mActionRefreshDocuments);
		bars.setGlobalActionHandler(ActionFactory.FIND.getId(), mActionSetSearchFilter);
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(new Separator());
		manager.add(getDocumentListFilter().getFilterSetupMenuManager());
		manager.add(new Separator());
		manager.add(getColumnSetupMenuManager());
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(mActionOpenInEditor);
		manager.add(mActionDeleteDocument);
		manager.add(mActionUnlockDocument);
		manager.add(mActionChangeVersioning);
		manager.add(mActionPreviewDocument);
		manager.add(mActionExportDocument);
		manager.add(mActionImportDocument);
		manager.add(new Separator());
		manager.add(mActionRefreshDocuments);
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(mActionOpenInEditor);
		manager.add(mActionDeleteDocument);
		manager.add(mActionUnlockDocument);
		manager.add(mActionChangeVersioning);
		manager.add(mActionPreviewDocument);
		manager.add(mActionExportDocument);
		manager.add(mActionImportDocument);
		manager.add(new Separator());
		manager.add(mActionRefreshDocuments);
		manager.add(new Separator());
		manager.add(mActionSetSearchFilter);
		manager.add(mActionResetSearchFilter);
		manager.add(new Separator());
		// The document list filter adds its own type toggles to the toolbar.
		getDocumentListFilter().contributeToManager(manager);
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	protected void makeActions() {
		super.makeActions();

		mActionOpenInEditor = new Action() {
			@Override
			public void run() {
				openSelectedDocumentsInEditor();
			}

		};
		mActionOpenInEditor.setText(Messages.getString("DocumentsView.ac_open_text")); //$NON-NLS-1$
		mActionOpenInEditor.setToolTipText(Messages.getString("DocumentsView.ac_open_tooltip")); //$NON-NLS-1$
		mActionOpenInEditor.setImageDescriptor(getImageDescriptor("DocumentsView.ac_open_icon")); //$NON-NLS-1$
		// Actions that depend on the selection start disabled until updateUI evaluates it; the two
		// filter actions start enabled, but updateUI then ties them to a current folder and a set
		// filter.
		mActionOpenInEditor.setEnabled(false);

		mActionDeleteDocument = new Action() {
			@Override
			public void run() {
				deleteSelectedDocuments();
			}
		};
		mActionDeleteDocument.setText(Messages.getString("DocumentsView.ac_delete_text")); //$NON-NLS-1$
		mActionDeleteDocument.setToolTipText(Messages.getString("DocumentsView.ac_delete_tooltip")); //$NON-NLS-1$
		mActionDeleteDocument.setImageDescriptor(getImageDescriptor("DocumentsView.ac_delete_icon")); //$NON-NLS-1$
		mActionDeleteDocument.setEnabled(false);

		mActionUnlockDocument = new Action() {
			@Override
			public void run() {
				unlockSelectedDocuments();
			}
		};
		mActionUnlockDocument.setText(Messages.getString("DocumentsView.ac_unlock_text")); //$NON-NLS-1$
		mActionUnlockDocument.setToolTipText(Messages.getString("DocumentsView.ac_unlock_tooltip")); //$NON-NLS-1$
		mActionUnlockDocument.setImageDescriptor(getImageDescriptor("DocumentsView.ac_unlock_icon")); //$NON-NLS-1$
		mActionUnlockDocument.setEnabled(false);

		mActionChangeVersioning = new Action() {
			@Override
			public void run() {
				changeSelectedDocumentVersioning();
			}
		};
		mActionChangeVersioning.setText(Messages.getString("DocumentsView.ac_versioning_text")); //$NON-NLS-1$
		mActionChangeVersioning.setToolTipText(Messages
				.getString("DocumentsView.ac_versioning_tooltip")); //$NON-NLS-1$
		mActionChangeVersioning.setImageDescriptor(getImageDescriptor("DocumentsView.ac_versioning_icon")); //$NON-NLS-1$
		mActionChangeVersioning.setEnabled(false);

		mActionRefreshDocuments = new RefreshAction() {
			@Override
			public void run() {
				// Refresh reloads only the contents; the enablement of the actions is left as it
				// is.
				DocumentsView.this.refreshViewContents();
			}
		};

		mActionPreviewDocument = new Action() {
			@Override
			public void run() {
				previewSelectedDocuments();
			}
		};
		mActionPreviewDocument.setText(Messages.getString("DocumentsView.ac_preview_text")); //$NON-NLS-1$
		mActionPreviewDocument.setToolTipText(Messages.getString("DocumentsView.ac_preview_tooltip")); //$NON-NLS-1$
		mActionPreviewDocument.setImageDescriptor(getImageDescriptor("DocumentsView.ac_preview_icon")); //$NON-NLS-1$
		mActionPreviewDocument.setEnabled(false);

		mActionExportDocument = new Action() {
			@Override
			public void run() {
				exportSelectedDocuments();
			}
		};
		mActionExportDocument.setText(Messages.getString("DocumentsView.ac_export_text")); //$NON-NLS-1$
		mActionExportDocument.setToolTipText(Messages.getString("DocumentsView.ac_export_tooltip")); //$NON-NLS-1$
		mActionExportDocument.setImageDescriptor(getImageDescriptor("DocumentsView.ac_export_icon")); //$NON-NLS-1$
		mActionExportDocument.setEnabled(false);

		mActionImportDocument = new Action() {
			@Override
			public void run() {
				importDocuments();
			}
		};
		mActionImportDocument.setText(Messages.getString("DocumentsView.ac_import_text")); //$NON-NLS-1$
		mActionImportDocument.setImageDescriptor(getImageDescriptor("DocumentsView.ac_import_icon")); //$NON-NLS-1$
		mActionImportDocument.setEnabled(false);

		mActionSetSearchFilter = new Action() {
			@Override
			public void run() {
				showFilterDialog();
			}
		};
		mActionSetSearchFilter.setText(Messages.getString("DocumentsView.ac_set_filter_text")); //$NON-NLS-1$
		mActionSetSearchFilter.setToolTipText(Messages
				.getString("DocumentsView.ac_set_filter_tooltip")); //$NON-NLS-1$
		mActionSetSearchFilter
				.setImageDescriptor(getImageDescriptor("DocumentsView.ac_set_filter_icon")); //$NON-NLS-1$
		mActionSetSearchFilter.setEnabled(true);

		mActionResetSearchFilter = new Action() {
			@Override
			public void run() {
				resetSearchFilter();
			}
		};
		mActionResetSearchFilter.setText(Messages.getString("DocumentsView.ac_reset_filter_text")); //$NON-NLS-1$
		mActionResetSearchFilter.setToolTipText(Messages
				.getString("DocumentsView.ac_reset_filter_tooltip")); //$NON-NLS-1$
		mActionResetSearchFilter.setImageDescriptor(getImageDescriptor("DocumentsView.ac_reset_filter_icon")); //$NON-NLS-1$
		mActionResetSearchFilter.setEnabled(true);

		// The list filter creates its own actions, receiving this view so they can act on it.
		getDocumentListFilter().makeActions(this);
	}

	@Override
	protected void updateUI() {
		super.updateUI();

		// The flags accumulate with |= across the selection: for example, one locked and one
		// unlocked text document together enable both unlock and change versioning.
		ISelection selection = mViewer.getSelection();

		boolean unlockEnabled = false;
		boolean documentsSelected = false;
		boolean changeVersioningEnabled = false;
		if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
			Iterator it = ((IStructuredSelection) selection).iterator();
			while (it.hasNext()) {
				Object selectedItem = it.next();
				if (selectedItem instanceof TextDocumentInformation) {
					TextDocumentInformation docinfo = (TextDocumentInformation) selectedItem;
					documentsSelected = true;
					boolean locked = isLocked(docinfo);
					unlockEnabled |= locked;
					changeVersioningEnabled |= !locked;
				}
			}
		}
		// Delete, unlock and versioning also need DOCUMENT_ADMIN. Open and export need only a
		// non-empty selection of any row kind, preview needs at least one text document, and
		// import and search need a current folder.
		boolean isFilterSet = getFilter() != null;
		boolean isDocumentAdmin = isUserPermissionGranted(UserPermission.DOCUMENT_ADMIN);
		mActionOpenInEditor.setEnabled(!selection.isEmpty());
		mActionDeleteDocument.setEnabled(documentsSelected && isDocumentAdmin);
		mActionUnlockDocument.setEnabled(unlockEnabled && isDocumentAdmin);
		mActionChangeVersioning.setEnabled(changeVersioningEnabled && isDocumentAdmin);
		mActionPreviewDocument.setEnabled(documentsSelected);
		mActionExportDocument.setEnabled(!selection.isEmpty());
		mActionImportDocument.setEnabled(getCurrentFolder() != null);
		mActionSetSearchFilter.setEnabled(getCurrentFolder() != null);
		mActionResetSearchFilter.setEnabled(isFilterSet);
	}

	/**
	 * @param docinfo
	 * @return document lock state
	 */
	private boolean isLocked(TextDocumentInformation docinfo) {
		// Any non-zero lock state counts as locked.
		if (docinfo.getLockState() != 0) {
			return true;
		}
		return false;
	}

	interface IDocumentAction {
		/**
		 * Called by executeDocumentsAction with a selection it has already checked to be non-empty
		 * and structured.
		 */
		void execute(IStructuredSelection selection);
	}

	/**
	 * @param action
	 * @param refresh
	 */
	public void executeDocumentsAction(IDocumentAction action, boolean refresh) {
		// The action runs only for a non-empty structured selection, but the refresh and updateUI
		// follow whenever refresh is true, even if nothing ran.
		ISelection selection = mViewer.getSelection();
		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			action.execute((IStructuredSelection) selection);
		}
		if (refresh) {
			refreshViewContents();
			updateUI();
		}
	}

	/**
	 * @param list the list to filter
	 * @param clazz the filter class
	 * @return the list
	 */
	@SuppressWarnings("unchecked")
	public List filterDocumentInformationList(List<DocumentInformation> list, Class clazz) {
		// Keeps the items whose class is clazz or a subclass of it, in their original order; for
		// example, a model and two text documents filtered by TextDocumentInformation yield the
		// two documents.
		List<TextDocumentInformation> newList = new ArrayList<>();
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Object item = it.next();
			if (clazz.isAssignableFrom(item.getClass())) {
				newList.add((TextDocumentInformation) item);
			}
		}
		return newList;
	}

	/**
	 * open selected documents
	 */
	public void openSelectedDocumentsInEditor() {
		IDocumentAction action = new IDocumentAction() {
			public void execute(IStructuredSelection selection) {
				// error is set in the catch and then reported and reset in the finally, so each
				// failing item gets its own dialog and log entry while the loop goes on with the
				// next one.
				Exception error = null;
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) selection.toList();
				Iterator it = list.iterator();
				while (it.hasNext()) {
					try {
						StringBuilder folderNameSB = new StringBuilder();
						StringBuilder documentNameSB = new StringBuilder();
						StringBuilder extensionSB = new StringBuilder();
						StringBuilder versionSB = new StringBuilder();
						StringBuilder hintSB = new StringBuilder();

						Object document = it.next();
						// Passing true lets Tonic containers deliver their Tonic content and
						// embedded objects; a null result means the item has no folder or name, or
						// that no resource could be loaded, and the item is skipped.
						ResourceContent resourceContent = getResourceContents(document, folderNameSB,
								documentNameSB, extensionSB, versionSB, hintSB, true);
						if (resourceContent == null) {
							continue;
						}
						InputStream in = resourceContent.getStream();

						ByteArrayInputOutputStream dataStream;
						try {
							// The whole stream is copied into memory and then closed, because the
							// editor input serves its content from this buffer; available() only
							// sizes the buffer at the start.
							dataStream = new ByteArrayInputOutputStream(in.available());
							dataStream.readFrom(in);
						} finally {
							in.close();
						}

						String folder = folderNameSB.toString();
						// The FolderName is parsed before the library prefix is stripped; the
						// shortened string is used only to build the editor path.
						FolderName folderName = FolderName.fromPath(folder);
						if (folder.startsWith("\\library")) { //$NON-NLS-1$
							folder = folder.substring("\\library".length()); //$NON-NLS-1$
						}
						// Characters that are illegal in file names become '_'; the extension is
						// added unless the name already ends with it, so "Offer" with ".mtx"
						// becomes "Offer.mtx", while "a.mtx" stays as it is.
						String fileName = FileSystem.getCurrent().toLegalFileName(
								documentNameSB.toString(), '_');
						String extension = extensionSB.toString();
						if (extension.length() > 0 && !fileName.endsWith(extension)) {
							fileName += extension;
						}
						String path = folder + fileName;
						ResourceType resourceType = resourceContent.getType();
						// Example: "Offer.mtx" at version 3 gets the tab title "Offer.mtx:3";
						// current documents have no version part.
						StringBuilder title = new StringBuilder(fileName);
						if (versionSB.length() > 0) {
							title.append(":"); //$NON-NLS-1$
							title.append(versionSB.toString());
						}
						// Only DocumentInformation rows are passed on, which registers them in
						// mOpenedDocuments; version rows and resource information rows pass null.
						DocumentsViewEditorInput editorInput = new DocumentsViewEditorInput(title
								.toString(), hintSB.toString(),
								document instanceof DocumentInformation ? (DocumentInformation) document
										: null, resourceType, path, folderName, dataStream,
								resourceContent.getEmbeddedObjects());
						// The save-as target is a file named after the document in the workspace
						// project "Configuration"; findBestEditor uses the same file name for its
						// registry lookup.
						IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(
								"Configuration"); //$NON-NLS-1$
						IFile file = project.getFile(documentNameSB.toString());
						editorInput.setSaveAsFile(file);

						IWorkbenchPart part = DocumentsView.this;
						IWorkbenchPage page = part.getSite().getPage();

						boolean tonic = ResourceType.TONIC_DOCUMENT_CONTAINER == resourceType;

						// Switch perspective
						if (!tonic
								&& PlatformUI
										.getWorkbench()
										.getPerspectiveRegistry()
										.findPerspectiveWithId(CLASSIC_PERSPECTIVE_ID) != null) {
							PlatformUI.getWorkbench().showPerspective(
									CLASSIC_PERSPECTIVE_ID,
									part.getSite().getWorkbenchWindow(), page.getInput());
						} else if (PlatformUI
								.getWorkbench()
								.getPerspectiveRegistry()
								.findPerspectiveWithId(TONIC_PERSPECTIVE_ID) != null) {
							PlatformUI.getWorkbench().showPerspective(
									TONIC_PERSPECTIVE_ID,
									part.getSite().getWorkbenchWindow(), page.getInput());
						}

						// The editor is chosen from the content type that getResourceContents
						// decided on, not from the row type; other types use the type derived from
						// the file name.
						switch (resourceType) {
						case MODEL:
							IDE.openEditor(
									page,
									editorInput,
									"de.dorrevia.tools.mtext.modeldesigner.editors.ModelDesignerEditor"); //$NON-NLS-1$
							break;
						case DOCUMENT:
						case DOCUMENT_CONTAINER:
							IDE.openEditor(
									page,
									editorInput,
									"de.dorrevia.mtext.workbench.doceditor.editors.DocumentEditor"); //$NON-NLS-1$
							break;
						case TONIC_DOCUMENT_CONTAINER:
							IDE.openEditor(
									page,
									editorInput,
									"de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner"); //$NON-NLS-1$
							break;
						default:
							IDE.openEditor(page, editorInput, findBestEditor(ResourceType
									.fromFilename(fileName), file));
							break;
						}
					} catch (Exception e) {
						error = e;
					} finally {
						if (error != null) {
							CommonPlugin.errorMessage(getClass(), Messages
									.getString("DocumentsView.title_open_error"), //$NON-NLS-1$
									error.getMessage());
							CommonPlugin.logError(getClass(), Messages
									.getString("DocumentsView.title_open_error"), //$NON-NLS-1$
									error);
							error = null;
						}
					}
				}
			}
		};
		executeDocumentsAction(action, true);
	}

	/**
	 * @param resourceType
	 * @param file
	 * @return best editor
	 */
	private String findBestEditor(ResourceType resourceType, IFile file) {
		// Fixed editor ids for known configuration and Tonic types; the model designer id matches
		// the one used for MODEL in openSelectedDocumentsInEditor.
		switch (resourceType) {
		case MODEL:
			return "de.dorrevia.tools.mtext.modeldesigner.editors.ModelDesignerEditor"; //$NON-NLS-1$
		case PROJECT:
		case CONFIGURATION:
		case PROJECT_CONFIGURATION:
		case DATA_MODEL:
		case MODEL_SEARCH_TREE:
		case DOCUMENT_SEARCH_TREE:
		case DATA_MAPPING:
		case DATA_SPLITTING:
		case DATA_SOURCE:
		case METADATA_CONTAINER:
		case INSERTION_POINT_RULES:
		case PAGE_LAYOUT:
		case TONIC_OUTPUT_SETTINGS:
		case TONIC_EDITOR_LAYOUT:
			return "org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart"; //$NON-NLS-1$
		case TONIC_MODEL:
		case TONIC_TEMPLATE:
			return "de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner"; //$NON-NLS-1$
		default:
			IEditorDescriptor editorDescriptor;
			// Other types ask the workbench editor registry by file name; if that fails or is
			// cancelled, the default text editor id is returned.
			try {
				editorDescriptor = IDE.getEditorDescriptor(file.getName(), true, true);
			} catch (PartInitException | OperationCanceledException e) {
				return "org.eclipse.ui.DefaultTextEditor"; //$NON-NLS-1$
			}
			return editorDescriptor.getId();
		}
	}

	/**
	 * unlock the selected documents
	 */
	public void unlockSelectedDocuments() {
		IDocumentAction action = new IDocumentAction() {
			public void execute(IStructuredSelection selection) {
				@SuppressWarnings("unchecked")
				List<DocumentInformation> list = selection.toList();
				// Only text documents are sent to the server, while the count in the confirmation
				// text is the size of the whole selection.
				List<TextDocumentInformation> newList = filterDocumentInformationList(list,
						TextDocumentInformation.class);

				if (CommonPlugin.confirmMessage(Messages
						.getString("DocumentsView.title_confirm_unlock"), //$NON-NLS-1$
						Messages.format(Messages.getString("DocumentsView.msg_confirm_unlock"), list.size()))) { //$NON-NLS-1$
					try {
						getMTextActivationServer().unlockDocuments(newList);
					} catch (DocumentsException ex) {
						CommonPlugin.errorMessage(getClass(), Messages
								.getString("DocumentsView.ERROR_UNLOCK_DOCS"), //$NON-NLS-1$
								ex.getLocalizedMessage());
						CommonPlugin.logError(getClass(), ex.getMessage(), ex);
					}
				}
			}
		};
		executeDocumentsAction(action, true);
	}

	/**
	 * change selected document versioning
	 */
	public void changeSelectedDocumentVersioning() {
		IDocumentAction action = new IDocumentAction() {
			public void execute(IStructuredSelection selection) {
				@SuppressWarnings("unchecked")
				List<DocumentInformation> list = selection.toList();
				// The first text document in the filtered list provides the name and the preset,
				// so the dialog reflects that document's current versioning state.
				if (list.size() == 0) {
					return;
				}
				List<DocumentInformation> newList = filterDocumentInformationList(list,
						TextDocumentInformation.class);

				ChangeVersioningDialog dlg = new ChangeVersioningDialog(getSite().getShell());
				// The first selected text document provides the name for a single-document message
				// and the versioning state preset in the dialog.
				DocumentInformation di = newList.get(0);
				// The choice between the single and the multiple message depends on the whole
				// selection size, not on the number of text documents.
				if (list.size() == 1) {
					dlg.setDescription(Messages.format("DocumentsView.setVersioningSingleDocument", //$NON-NLS-1$
							di.getDocumentName()));
				} else {
					dlg.setDescription(Messages.format("DocumentsView.setVersioningMultipleDocuments", //$NON-NLS-1$
							list.size()));
				}
				dlg.setVersioning(di.isVersioning());
				// The server is called only when the dialog closes with OK, passing both the
				// versioning choice and the remove-old-versions choice.
				if (dlg.open() == Dialog.OK) {
					try {
						getMTextActivationServer().setDocumentsVersioning(newList,
								dlg.isVersioning(), dlg.isRemoveOldVersions());
					} catch (DocumentsException ex) {
						CommonPlugin.errorMessage(getClass(), ex.getMessage(),
								ex.getLocalizedMessage());
						CommonPlugin.logError(getClass(), ex.getMessage(), ex);
					}
				}
			}
		};
		executeDocumentsAction(action, true);
	}

	/**
	 * delete the selected documents
	 */
	public void deleteSelectedDocuments() {
		IDocumentAction action = new IDocumentAction() {
			public void execute(IStructuredSelection selection) {
				@SuppressWarnings("unchecked")
				List<DocumentInformation> list = selection.toList();
				List<TextDocumentInformation> newList = filterDocumentInformationList(list,
						TextDocumentInformation.class);

				if (CommonPlugin.confirmMessage(Messages
						.getString("DocumentsView.title_confirm_delete"), //$NON-NLS-1$
						Messages.format(Messages.getString("DocumentsView.msg_confirm_delete"), list.size()))) { //$NON-NLS-1$
					try {
						// After deleting, the provider caches are dropped so that later loads
						// through the same provider do not reuse data of the deleted documents.
						getMTextActivationServer().deleteDocuments(newList);
						getMTextActivationServer().getInternalResourceProvider().dropCaches();
					} catch (DocumentsException ex) {
						CommonPlugin.errorMessage(getClass(), Messages
								.getString("DocumentsView.ERROR_DELETE_DOCS"), //$NON-NLS-1$
								ex.getLocalizedMessage());
						CommonPlugin.logError(getClass(), Messages
								.getString("DocumentsView.ERROR_DELETE_DOCS"), ex); //$NON-NLS-1$
					}
				}
			}
		};
		executeDocumentsAction(action, true);
	}

	/**
	 * show preview
	 */
	public void previewSelectedDocuments() {
		IDocumentAction action = new IDocumentAction() {
			public void execute(IStructuredSelection selection) {
				@SuppressWarnings("unchecked")
				List<DocumentInformation> list = selection.toList();
				previewDocuments(list);
			}
		};
		// Preview does not change server state, so no refresh follows.
		executeDocumentsAction(action, false);
	}

	/**
	 * @param list
	 */
	@SuppressWarnings("unchecked")
	protected void previewDocuments(List list) {
		ArrayList errors = new ArrayList<>();
		Iterator it = list.iterator();
		while (it.hasNext()) {
			try {
				Object item = it.next();

				Folder folder = null;
				String docName = null;
				Date validAt = null;
				String password = null;

				if (item instanceof DocumentInformation) {
					folder = ((DocumentInformation) item).getFolder();
					docName = ((DocumentInformation) item).getDocumentName();
				}
				// Items that are not DocumentInformation leave folder null and are skipped
				// silently; the print output is requested with a null validity date and a null
				// password.
				if (folder != null && docName != null) {
					byte[] result = getMTextActivationServer().getPrintDocumentOutput(folder,
							docName, validAt, password);
					InputStream inputStream = new ByteArrayInputStream(result);
					DocumentName documentName = new DocumentName(
							FolderName.fromPath(folder.getQualifiedName()), docName);
					// Each document gets its own preview window, with an export callback that
					// sends exports through the server.
					previewDocument(documentName, inputStream, new ExportCallbackImpl());
				}
			} catch (Exception e) {
				CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
				errors.add(e);
			}
		}
		// Failures were collected across all items and are shown in one dialog, one localized
		// message per line.
		if (errors.size() > 0) {
			StringBuffer message = new StringBuffer();
			for (Iterator<Exception> it2 = errors.iterator(); it2.hasNext();) {
				Exception error = it2.next();
				message.append(error.getLocalizedMessage());
				message.append("\n"); //$NON-NLS-1$
			}
			CommonPlugin.errorMessage(getClass(), Messages
					.getString("DocumentsView.title_preview_document_error"), //$NON-NLS-1$
					message.toString());
		}
	}

	public DocumentUserInformationProvider getDocumentUser() {
		return CommonPlugin.getInstance().getDocumentUserInformationProvider();
	}

	/**
	 * @param documentName
	 * @param documentInputStream
	 * @param exportCallback
	 */
	public void previewDocument(final DocumentName documentName,
			final InputStream documentInputStream,
			final PreviewWindow.ExportCallback exportCallback) {

		// The user information provider is fetched on the calling thread before the asynchronous
		// part runs.
		final DocumentUserInformationProvider userInfoProvider = getDocumentUser();

		// Display.getCurrent() returns null outside an SWT UI thread, so this method must be
		// called from the UI thread; the preview preparation is queued with asyncExec.
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				Exception error = null;
				try {
					final UI ui = UI.getInstance();
					@SuppressWarnings("deprecation")
					IPreview preview = ui
							.preparePreview(null, documentInputStream, new ArrayList<>());
					ShowWindowConfiguration config = new ShowWindowConfiguration();
					config.setDocumentUserInformation(userInfoProvider);
					// The window is shown and waited on from a separate thread, because
					// waitForPreview blocks until the window is done; failures there are only
					// logged and never shown in a dialog.
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								PreviewWindow previewWindow = ui.showPreviewWindow(config,
										documentName, preview, false, null);
								previewWindow.setExportCallback(exportCallback);
								ui.waitForPreview(previewWindow);
							} catch (OperationFailedException e) {
								CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
							}
						}
					};
					t.start();
				} catch (Exception e) {
					error = e;
				} finally {
					// Only errors raised while preparing the preview reach this dialog.
					if (error != null) {
						String message = Messages.format(
								"DocumentsView.title_show_preview_error", //$NON-NLS-1$
								documentName.getFullName());
						CommonPlugin.logError(getClass(), message, error);
						CommonPlugin.errorMessage(getClass(), Messages
								.getString("DocumentsView.title_preview_document_error"), //$NON-NLS-1$
								message);
					}
				}
			}
		});
	}

	/**
	 * exports a list of selected documents
	 * 
	 * @param list
	 * @param path
	 */
	@SuppressWarnings("unchecked")
	protected void exportDocuments(List list, String path) {
		Exception error = null;
		Iterator it = list.iterator();
		// Once overwriteAll is chosen, no further prompts appear; multiple selects the four-button
		// dialog over the two-button one.
		boolean overwriteAll = false;
		boolean multiple = list.size() > 1;
		while (it.hasNext()) {
			try {
				StringBuilder documentName = new StringBuilder();
				StringBuilder extension = new StringBuilder();
				StringBuilder version = new StringBuilder();
				// Export passes false, so Tonic containers are written as their compressed data
				// rather than as Tonic content; folder and hint builders are null because only
				// name, extension and version are needed.
				ResourceContent content = getResourceContents(it.next(), null, documentName,
						extension, version, null, false);
				if (content == null) {
					continue;
				}
				InputStream in = content.getStream();
				try {
					// Example: name "Offer", version 3 and extension ".mtxz" give "Offer.3.mtxz",
					// which FilenameEscaper then escapes; current documents have no version part.
					StringBuilder fileName = new StringBuilder();
					fileName.append(documentName.toString());
					if (version.length() > 0) {
						fileName.append("."); //$NON-NLS-1$
						fileName.append(version.toString());
					}
					fileName.append(extension.toString());
					File file = new File(path, FilenameEscaper.escape(fileName.toString()));
					if (!overwriteAll && file.exists()) {
						// continue and return leave through the inner finally, so the stream is
						// closed on skip and abort as well; overwrite falls through to the write.
						switch (confirmOverwriteDialog(file, multiple)) {
						case overwriteAll:
							overwriteAll = true;
							break;
						case skip:
							continue;
						case abort:
							return;
						default:
							break;
						}
					}
					writeStream(file, in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				error = e;
			} finally {
				// Each failed document is reported separately, and the loop continues with the
				// next one.
				if (error != null) {
					CommonPlugin
							.errorMessage(getClass(), Messages
									.getString("DocumentsView.title_export_document_error"), //$NON-NLS-1$
									error.getMessage());
					CommonPlugin
							.logError(getClass(), Messages
									.getString("DocumentsView.title_export_document_error"), //$NON-NLS-1$
									error);
					error = null;
				}
			}
		}
	}

	private ResourceContent getResourceContents(Object item, StringBuilder folderName,
			StringBuilder documentName, StringBuilder extension, StringBuilder version,
			StringBuilder hint, boolean forEditor) throws ProviderException {
		Folder folder = null;
		Date validAt = null;
		String password = null;
		String documentNameStr = null;
		String versionNumberStr = ""; //$NON-NLS-1$
		String versionStr = ""; //$NON-NLS-1$

		MTextActivationServer server = getMTextActivationServer();
		// The resource type is taken from the row before any branching; it decides how the
		// provider loads the resource.
		ResourceType resourceType = DocumentsTreeColumns.getResourceType(item);

		if (item instanceof DocumentInformation) {
			folder = ((DocumentInformation) item).getFolder();
			documentNameStr = ((DocumentInformation) item).getDocumentName();
			// Current documents are loaded with a validity date of twice the current epoch
			// milliseconds, a moment far beyond the present.
			validAt = new Date(System.currentTimeMillis() * 2);
		} else if (item instanceof IResourceInformation) {
			IResourceInformation resInfo = (IResourceInformation) item;
			folder = resInfo.getFolder();
			documentNameStr = resInfo.getResourceName();
			// Resource information rows refresh the server first and load with a null validity
			// date.
			server.refresh();
		} else if (item instanceof IResourceVersion) {
			// Version rows load at their own timestamp; the version number goes to the version
			// output, and the formatted timestamp is added to the hint only.
			IResourceVersion resourceVersion = (IResourceVersion) item;
			folder = resourceVersion.getFolder();
			documentNameStr = resourceVersion.getResourceName();
			validAt = resourceVersion.getLastModifiedTimestamp();
			password = resourceVersion.getPassword();
			versionNumberStr = String.valueOf(resourceVersion.getVersion());
			versionStr = String.format(Messages.getString("DocumentsView.VERSION_STRING_FORMAT"), //$NON-NLS-1$
					validAt.toString());
		} else if (item instanceof DocumentVersion) {
			DocumentVersion docVersion = (DocumentVersion) item;
			DocumentInformation document = docVersion.getDocumentInformation();
			folder = document.getFolder();
			documentNameStr = document.getDocumentName();
			validAt = docVersion.getCreationTimestamp();
			versionNumberStr = String.valueOf(docVersion.getVersionId());
			versionStr = String.format(Messages.getString("DocumentsView.VERSION_STRING_FORMAT"), //$NON-NLS-1$
					validAt.toString());
		}

		// Rows of other types, or rows without a folder or name, return null, and the callers skip
		// them.
		if (folder == null || documentNameStr == null) {
			return null;
		}

		// folderNameStr always ends with a backslash; a Tonic base folder may replace it further
		// down.
		String folderNameStr = folder.getQualifiedName() + "\\"; //$NON-NLS-1$

		IResourceProvider provider = server.getInternalResourceProvider();

		InputStream inputStream = null;

		// PROJECT resources are requested from the provider as GENERIC.
		if (ResourceType.PROJECT.equals(resourceType)) {
			resourceType = ResourceType.GENERIC;
		}

		IResource resource = provider.loadResource(null, new DocumentName(FolderName
				.fromPath(folder.getQualifiedName()), documentNameStr), resourceType, password,
				validAt, null);
		if (resource != null) {
			ResourceType contentType = ResourceType.GENERIC;
			String ext = ""; //$NON-NLS-1$
			EmbeddedObjects embeddedObjects = null;
			if (resource instanceof IContentDocumentResource) {
				Content content = ((IContentDocumentResource) resource).getContent();
				try {
					// The container branch applies only to non-XML content with additional
					// entries; METADATA_CONTAINER keeps its type, and every other type becomes
					// DOCUMENT_CONTAINER with ".mtxz".
					if (!content.getSaveAsXML() && content.hasAdditionalEntries()) {
						ext = ".mtxz"; //$NON-NLS-1$
						contentType = resourceType == ResourceType.METADATA_CONTAINER ? resourceType
								: ResourceType.DOCUMENT_CONTAINER;
						if (forEditor) {
							// For the editor, Tonic content switches to TONIC_DOCUMENT_CONTAINER
							// with ".template", moves the folder to the Tonic base when one is
							// found, and loads the embedded objects from the content.
							if (content.hasTonicContent()) {
								contentType = ResourceType.TONIC_DOCUMENT_CONTAINER;
								ext = ".template"; //$NON-NLS-1$
								FolderName base = TonicBaseSearch.findBase(content
										.getTonicContent());
								if (base != null) {
									folderNameStr = base.toMTextString(false)
											+ "\\"; //$NON-NLS-1$
								}
								inputStream = content.getTonicContent();
								embeddedObjects = new EmbeddedObjects();
								embeddedObjects.loadFromContent(content, null);
							} else {
								inputStream = content.getCompressedDataStream();
							}
						} else {
							inputStream = content.getCompressedDataStream();
						}
					}
				} catch (Content.ContentCompressionException | IOException e) {
					// Compression and I/O failures are wrapped so that callers only handle
					// ProviderException.
					throw new ProviderException(e);
				}
			}
			// Fallback when no container stream was chosen: the resource's Source is used, and if
			// it is missing, unsupported or not a StreamSource, the resource is loaded again as
			// GENERIC without a password.
			if (inputStream == null) {
				Source source = null;
				try {
					source = resource.getSource();
				} catch (UnsupportedOperationException e) {
				}
				if (!(source instanceof StreamSource)) {
					resource = provider.loadResource(null, new DocumentName(FolderName
							.fromPath(folder.getQualifiedName()), documentNameStr),
							ResourceType.GENERIC, null, validAt, null);
					source = resource.getSource();
				}
				if (source instanceof StreamSource) {
					// Only names without a dot get a default extension: a leading '#' means a
					// model with ".mtxm", anything else a document with ".mtx"; names with a dot
					// keep the extension and type set earlier.
					if (documentNameStr.lastIndexOf(".") < 0) { //$NON-NLS-1$
						if ('#' == documentNameStr.charAt(0)) {
							ext = ".mtxm"; //$NON-NLS-1$
							contentType = ResourceType.MODEL;
						} else {
							ext = ".mtx"; //$NON-NLS-1$
							contentType = ResourceType.DOCUMENT;
						}
					}
					inputStream = ((StreamSource) source).getInputStream();
					// Sources that offer only a Reader are read completely and encoded to UTF-8
					// bytes, so callers always receive a byte stream.
					if (inputStream == null) {
						Reader rdr = ((StreamSource) source).getReader();
						CharArrayReaderWriter rw = new CharArrayReaderWriter();
						try {
							rw.loadFrom(rdr);
							ByteArrayInputOutputStream ios = new ByteArrayInputOutputStream();
							ios.write(new String(rw.toCharArray()).getBytes("UTF-8")); //$NON-NLS-1$
							inputStream = ios.toInputStream();
						} catch (IOException e) {
							throw new ProviderException(e);
						}
					}
				}
			}
			// Example: "\\Sales\\" is appended as "Sales\\", while "\\library\\X\\" keeps its
			// leading backslash; a folder string of just "\\" appends nothing.
			if (folderName != null && folderNameStr.length() > 1) {
				if (folderNameStr.startsWith("\\library")) { //$NON-NLS-1$
					folderName.append(folderNameStr);
				} else {
					folderName.append(folderNameStr.substring(1));
				}
			}
			if (documentName != null) {
				documentName.append(documentNameStr);
			}
			if (extension != null) {
				extension.append(ext);
			}
			if (version != null) {
				version.append(versionNumberStr);
			}
			// Example hint: "\\Sales\\Offer.mtx", and for version 3 ":3 " followed by the
			// formatted timestamp text is appended.
			if (hint != null) {
				hint.append(folderNameStr + documentNameStr + ext);
				if (versionNumberStr.length() > 0) {
					hint.append(":" + versionNumberStr + " " + versionStr); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return new ResourceContent(inputStream, contentType, embeddedObjects);
		}
		// A resource the provider could not load yields null, just like a row without a folder or
		// name.
		return null;
	}

	private OverwritePrompt confirmOverwriteDialog(File file, boolean multiple) {
		// The multiple-document buttons are Yes, Yes to all, No, Cancel; the single-document
		// buttons are Yes and No, so the indexes have to be shifted below.
		String[] buttons = multiple ? CONFIRM_OVERWRITE_MULTIPLE_LABELS
				: CONFIRM_OVERWRITE_SINGLE_LABELS;
		MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(), Messages
				.getString("DocumentsView.OVERWRITE_CONFIRMATION_TITLE"), null, Messages.format( //$NON-NLS-1$
				"DocumentsView.OVERWRITE_CONFIRMATION_MESSAGE", file.getName()), //$NON-NLS-1$
				MessageDialog.QUESTION, buttons, 2);
		int result = dialog.open();
		// NOTE index has to be adapted if only one document is selected
		if (!multiple && result > 0) {
			// Example: in the single dialog, No returns 1, which becomes 2 and means skip; Yes
			// stays 0 and means overwrite.
			result++;
		}
		switch (result) {
		case 0:
			return OverwritePrompt.overwrite;
		case 1:
			return OverwritePrompt.overwriteAll;
		case 2:
			return OverwritePrompt.skip;
		case 3: // the "Cancel" button
			return OverwritePrompt.abort;
		default:
			// dialog closed without pressing a button: skip this file
			return OverwritePrompt.skip;
		}
	}

	private void writeStream(File file, InputStream in) throws FileNotFoundException, IOException {
		// Copies in 1 KiB chunks until end of stream, ignoring zero-length reads; closing the
		// input stream is left to the caller.
		byte[] buf = new byte[1024];
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			int len;
			while ((len = in.read(buf)) > -1) {
				if (len > 0) {
					out.write(buf, 0, len);
				}
			}
		} finally {
			// Flush and close run in finally, so the file handle is released even when reading the
			// input fails.
			out.flush();
			out.close();
		}
	}

	/**
	 * opens an export dialog for the selected documents
	 */
	public void exportSelectedDocuments() {
		IDocumentAction action = new IDocumentAction() {
			public void execute(IStructuredSelection selection) {
				@SuppressWarnings("unchecked")
				List<DocumentInformation> list = selection.toList();

				IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();

				DirectoryDialog dirDialog = new DirectoryDialog(window.getShell(), SWT.APPLICATION_MODAL);
				// The previous directory is preset; it is null on first use unless restored from
				// the memento.
				dirDialog.setFilterPath(mLastSelectedExportDirectory);
				dirDialog.setText(Messages.getString("DocumentsView.title_export_folder")); //$NON-NLS-1$
				String path = dirDialog.open();

				if (path != null) {
					// The directory is remembered only when the dialog is confirmed, and saveState
					// persists it.
					mLastSelectedExportDirectory = path;
					exportDocuments(list, path);
				}
			}
		};
		executeDocumentsAction(action, false);
	}

	/**
	 * imports a document file into the current folder
	 */
	public void importDocuments() {
		IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();

		FileDialog fileDialog = new FileDialog(window.getShell(), SWT.APPLICATION_MODAL);
		// Only ".mtxz" files are offered, which the suffix removal below relies on.
		fileDialog.setFilterExtensions(new String[] { "*.mtxz" }); //$NON-NLS-1$
		fileDialog
				.setText(Messages.getString("DocumentsView.title_import_document"));
		String selectedFile = fileDialog.open();
		if (selectedFile != null) {
			String fileName = fileDialog.getFileName();
			// The document name is the file name without its ".mtxz" suffix, so "Offer.mtxz" is
			// imported as "Offer" into the current folder.
			fileName = fileName.substring(0, fileName.length() - ".mtxz".length()); //$NON-NLS-1$

			DocumentName docName = new DocumentName(
					new FolderName(getCurrentFolder().getQualifiedName()), fileName);
			try (InputStream input = new BufferedInputStream(new FileInputStream(selectedFile))) {
				MTextActivationServer server = getMTextActivationServer();
				// The server is refreshed before the existence check, so the check reads current
				// state.
				server.refresh();
				IResourceProvider resourceProvider = server.getInternalResourceProvider();
				boolean importFile = true;
				// For an existing document the user is asked; answering No leaves importFile
				// false, and nothing is imported.
				if (resourceProvider.existsDocument(docName)) {
					importFile = CommonPlugin.questionMessage(
							window.getShell(),
							Messages.getString("DocumentsView.OVERWRITE_CONFIRMATION_TITLE"), //$NON-NLS-1$
							Messages.format("DocumentsView.OVERWRITE_CONFIRMATION_MESSAGE", //$NON-NLS-1$
									new Object[] { docName.toString() }));
				}
				if (importFile) {
					// Two jobs run one after the other: the first imports the stream into a
					// document with overwriting enabled, and the second assigns that document,
					// saves it and closes it; each job executes before the next begins.
					ServerJob job = server.createJob();
					job.begin();
					Configuration config = server.getConfigurationFactory()
							.newImportDocumentConfiguration();
					config.put("documentName", docName.getFullName());
					((CreateTextDocumentConfiguration) config).setOverwriteEnabled(true);
					PersistentTextDocument doc = job.importDocument(input, "application/mtxz", config); //$NON-NLS-1$
					job.execute();
					job = server.createJob();
					job.begin();
					job.assignDocument(doc);
					((PersistentTextDocument) doc).save();
					((PersistentTextDocument) doc).close();
					job.execute();
					// Providers that listen for changes are told about the name, so their state
					// for it is updated.
					if (resourceProvider instanceof IResourceChangeListener) {
						((IResourceChangeListener) resourceProvider).resourceChanged(docName);
					}
				}
			} catch (MTextException e) {
				try {
					// analyzeMTextException may convert the error into a DocumentStorageException
					// whose localized message is shown without logging; otherwise the original
					// error is logged and shown.
					AbstractServerSideProvider.analyzeMTextException(e, docName);
					CommonPlugin.logError(getClass(), Messages
							.getString("DocumentsView.title_import_document_error"), //$NON-NLS-1$
							e);
					CommonPlugin.errorMessage(getClass(), Messages
							.getString("DocumentsView.title_import_document_error"), //$NON-NLS-1$
							e.getLocalizedMessage());
				} catch (DocumentStorageException localizedException) {
					CommonPlugin.errorMessage(getClass(), Messages
							.getString("DocumentsView.title_import_document_error"), //$NON-NLS-1$
							localizedException.getLocalizedMessage());
				}
			} catch (IOException | InvalidFolderNameException | ProviderException
					| MTextRuntimeException e) {
				CommonPlugin.errorMessage(getClass(), Messages
						.getString("DocumentsView.title_import_document_error"), //$NON-NLS-1$
						e.getLocalizedMessage());
				CommonPlugin.logError(getClass(), Messages
						.getString("DocumentsView.title_import_document_error"), //$NON-NLS-1$
						e);
			}
		}
		// The refresh runs even when the dialog was cancelled or the import failed.
		refreshViewContents();
		updateUI();
	}

	public void setSearchFilter(String aText, boolean aCaseSensitive, boolean aWholeWords) {
		// A row matches when the text is LIKE its name or LIKE its description, with the same case
		// and whole-word options for both fields.
		Filter filter = new OrFilter(new Filter[] {
				new StringFilter(FilterField.NAME, FilterComparison.LIKE, aText, aCaseSensitive,
						aWholeWords),
				new StringFilter(FilterField.DESCRIPTION, FilterComparison.LIKE, aText,
						aCaseSensitive, aWholeWords) });
		setFilter(filter);
		refreshViewContents();
		updateUI();
	}

	protected void resetSearchFilter() {
		// Clearing the filter and refreshing makes the lazy provider rebuild its folder iterator
		// without a search filter.
		setFilter(null);
		refreshViewContents();
		updateUI();
	}

	protected boolean showFilterDialog() {
		// Connects the dialog to this view: isFilterSet reflects mFilter, and setting or resetting
		// goes through the same methods the toolbar uses.
		IDocumentSearchFilterCallback filterCallback = new IDocumentSearchFilterCallback() {
			public boolean isFilterSet() {
				if (mFilter != null) {
					return true;
				}
				return false;
			}

			public void setFilter(String aText, boolean aCaseSensitive, boolean aWholeWords) {
				setSearchFilter(aText, aCaseSensitive, aWholeWords);
			}

			public void resetFilter() {
				resetSearchFilter();
			}
		};
		DocumentSearchFilterDialog searchDialog = new DocumentSearchFilterDialog(Display
				.getDefault().getActiveShell(), filterCallback);
		searchDialog.execute();
		// Always returns false, whatever the dialog did.
		return false;
	}

	/*
	 * @see de.dorrevia.mtext.workbench.controlcenter.views.AbstractActiveServerColumnsView#
	 * activeDescriptorChangedInternal (de.dorrevia.mtext.workbench.controlcenter.api .IServerDescriptor)
	 */
	@Override
	protected void activeDescriptorChangedInternal(IServerDescriptor activeServerDescriptor) {
	}

	@Override
	protected void activeDescriptorUpdatedInternal(IServerDescriptor activeServerDescriptor) {
		// Only a disconnect clears the folder, filter and label; the refresh then shows an empty
		// tree, and other state updates are ignored.
		if (activeServerDescriptor != null
				&& activeServerDescriptor.getState() == IServerDescriptor.ServerState.DISCONNECTED) {
			resetCurrentFolder();
			refreshViewContents();
		}
	}

	protected ImageDescriptor getImageDescriptor(String key) {
		// The key is first resolved through Messages to an image name, which the inherited
		// messages then turn into a descriptor.
		return getMessages().getImageDescriptor(Messages.getString(key));
	}

	protected void resetCurrentFolder() {
		// Clearing the folder also drops the search filter and the label, so a folder selected
		// afterwards starts unfiltered.
		mFolder = null;
		mFilter = null;
		mFolderLabel = null;
	}

	protected void setCurrentFolder(Folder folder) {
		mFolder = folder;
	}

	protected Folder getCurrentFolder() {
		return mFolder;
	}

	protected void setCurrentFolderLabel(String text) {
		mFolderLabel = text;
	}

	protected String getCurrentFolderLabel() {
		return mFolderLabel;
	}

	/**
	 * @param filter the filter to set
	 */
	public void setFilter(Filter filter) {
		this.mFilter = filter;
	}

	/**
	 * @return the filter
	 */
	public Filter getFilter() {
		return mFilter;
	}

	protected static IElementComparer createComparer() {
		// Identical references are equal and different classes never are; DocumentInformation
		// elements are equal when their names and qualified folder names match, and other
		// non-identical elements are unequal. hashCode delegates to the element.
		return new IElementComparer() {

			public boolean equals(Object elementA, Object elementB) {
				if (elementA == elementB) {
					return true;
				}
				if (elementA == null || elementB == null) {
					return false;
				}
				if (elementA.getClass() != elementB.getClass()) {
					return false;
				}
				if (elementA instanceof DocumentInformation) {
					DocumentInformation docinfoA = (DocumentInformation) elementA;
					DocumentInformation docinfoB = (DocumentInformation) elementB;
					boolean nameMatch = docinfoA.getDocumentName().equals(
							docinfoB.getDocumentName());
					boolean folderMatch = docinfoA.getFolder().getQualifiedName().equals(
							docinfoB.getFolder().getQualifiedName());
					if (nameMatch && folderMatch) {
						return true;
					}
				}
				return false;
			}

			public int hashCode(Object element) {
				return element.hashCode();
			}
		};
	}

	@Override
	public void activationEnd(MTextActivationServer sender, String packageName,
			String versionNumber, boolean result, String status) {
		// Only a project folder listing is refreshed when an activation ends; other folders stay
		// as they are.
		if (mFolder instanceof IProjectFolder) {
			refreshViewContents();
		}
	}

	private DocumentInformation findOpenedDocument(DocumentName name) {
		// Linear search that parses each qualified name into a DocumentName and returns the first
		// entry equal to the requested name.
		for (DocumentInformation info : mOpenedDocuments) {
			DocumentName infoName = DocumentName.fromPath(info.getQualifiedDocumentName());
			if (name.equals(infoName)) {
				return info;
			}
		}
		return null;
	}

	private enum OverwritePrompt {
		/**
		 * Results of confirmOverwriteDialog: overwrite writes this file, overwriteAll writes it
		 * and every later file without asking, skip moves on to the next document, and abort ends
		 * the export.
		 */
		overwrite, overwriteAll, skip, abort
	}

	/**
	 * the label provider for the view
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {

		public String getColumnText(Object obj, int index) {
			// The text depends on the column data type: a String is used as is, a Principal gives
			// its name, a Date goes through formatTime, any other non-null value gives getText of
			// the row element, and null data gives null.
			String result = null;
			Object data = DocumentsTreeColumns.getDataForColumnText(obj, index);
			if (data != null) {
				if (data instanceof String) {
					result = (String) data;
				} else if (data instanceof Principal) {
					result = ((Principal) data).getName();
				} else if (data instanceof Date) {
					result = formatTime((Date) data);
				} else {
					result = getText(obj);
				}
			}
			return result;
		}

		private String formatTime(Date time) {
			String result = null;
			if (time != null) {
				result = time.toString();
				// A date at epoch zero is shown as an empty cell instead of its date text.
				if (time.getTime() == 0) {
					result = ""; //$NON-NLS-1$
				}
			}
			return result;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			Image result = null;
			// Data that is not an Image leaves the column without an icon.
			Object data = DocumentsTreeColumns.getDataForColumnImage(element, columnIndex);
			if (data instanceof Image) {
				result = (Image) data;
			}
			return result;
		}
	}

	/**
	 * Carries getResourceContents' result: the stream the caller reads and closes, the content
	 * type that picks the editor, and embedded objects, which are set only for Tonic content.
	 */
	private class ResourceContent {
		private final InputStream mStream;
		private final ResourceType mType;
		private final EmbeddedObjects mEmbeddedObjects;

		public ResourceContent(InputStream stream, ResourceType type,
				EmbeddedObjects embeddedObjects) {
			super();
			this.mStream = stream;
			this.mType = type;
			this.mEmbeddedObjects = embeddedObjects;
		}

		/**
		 * @return the stream
		 */
		public InputStream getStream() {
			return mStream;
		}

		/**
		 * @return the type
		 */
		public ResourceType getType() {
			return mType;
		}

		/**
		 * @return the embeddedObjects
		 */
		public EmbeddedObjects getEmbeddedObjects() {
			return mEmbeddedObjects;
		}
	}

	/**
	 * Serves editor requests only for documents in mOpenedDocuments; for any other name it returns
	 * an empty array or null.
	 */
	private class RemoteProvider implements WorkspaceServerSideProvider.RemoteDocumentProvider {
		private RemoteProvider() {
		}

		public DocumentVersion[] getDocumentVersions(DocumentName name)
				throws OperationFailedException {
			DocumentInformation info = findOpenedDocument(name);
			if (info != null) {
				// The server's read-only version iterator is copied into an array in iteration
				// order.
				ReadOnlyListIterator<DocumentVersion> it = info.getDocumentVersions();
				ArrayList<DocumentVersion> result = new ArrayList<>();
				while (it.hasNext())
					result.add(it.next());
				return result.toArray(new DocumentVersion[result.size()]);
			}
			return new DocumentVersion[0];			
		}

		public RetrievePrintLstResult retrievePrintLst(DocumentName documentName,
				DocumentVersion version, String mfdDestinationName,
				String[] additionalDestinationsNames, MultiProperties printParameters,
				String password, IInternalDebugger debugger) throws OperationFailedException {
			DocumentInformation info = findOpenedDocument(documentName);
			if (info != null) {
				MTextActivationServer mtext = getMTextActivationServer();
				// Builds a request with one print-list task using the "preview" argument; the
				// version id and timestamp are set only when a version is given.
				JobImpl job = (JobImpl) mtext.createJob();
				try {
					MTextRequestData data = ((MTextImpl) mtext).newRequestData();
					TaskPrintDocumentData task = null;
					task = job.prepareGetPrintLstData(documentName.getFolder(), -1,
							documentName.getName(), -1, -1, "preview", true); //$NON-NLS-1$
					task.setPrintParams(printParameters);
					task.setPassword(password);
					task.setMfdDestinationName(mfdDestinationName);
					task.setAdditionalDestinationNames(additionalDestinationsNames);
					if (version != null) {
						task.setDocumentVersion(version.getVersionId());
						task.setResourceTimestamp(version.getCreationTimestamp());
					}
					data.addTaskData(task);
					TaskResultSet res = ((MTextImpl) mtext).execute(data);
					// No results or no data raise OperationFailedException; a non-zero return code
					// still returns the data, with the error list attached, or null when there is
					// no error set.
					if (res == null || res.getCount() == 0) {
						throw new OperationFailedException("Error formatting document.", //$NON-NLS-1$
								MessageFormat.format("Error formatting document \"{0}\".", //$NON-NLS-1$
										new Object[] { documentName }));
					}
					TaskResultPrintLst lst = (TaskResultPrintLst) res.getResult(0);
					if (lst.getData() == null) {
						throw new OperationFailedException("Error formatting document.", //$NON-NLS-1$
								MessageFormat.format("Error formatting document \"{0}\".", //$NON-NLS-1$
										new Object[] { documentName }));
					}
					List<MTextFormatException> errors = null;
					if (lst.getReturnCode() != 0) {
						PrintErrorResultSet errorSet = lst.getErrorSet();
						errors = errorSet == null ? null : errorSet.toErrorList();
					}
					return new RetrievePrintLstResult(new ByteArrayInputStream(lst.getData()),
							errors);
				} catch (MTextRuntimeException e) {					
					// Runtime failures from the server are converted to the checked exception that
					// callers declare.
					throw new OperationFailedException("Error formatting document.", e); //$NON-NLS-1$
				}
			}
			return null;
		}

		public EditorActionOpenData openDocumentVersion(DocumentName documentName,
				DocumentVersion version, String password) throws DocumentStorageException {
			DocumentInformation info = findOpenedDocument(documentName);
			if (info != null) {
				MTextActivationServer server = getMTextActivationServer();
				IResourceProvider provider = server.getInternalResourceProvider();
				try {
					// The version is loaded as DOCUMENT at its creation timestamp with the given
					// password and opened with full folder rights; each of the three failure kinds
					// is wrapped together with the document name.
					IResource resource = provider.loadResource(null, documentName,
							ResourceType.DOCUMENT, password, version.getCreationTimestamp(), null);
					SourceContent content = new SourceContent((IDocumentResource) resource, provider);
					return new EditorActionOpenData(documentName, content, true,
							FolderAccessRightsImpl.FULL_RIGHTS, null);
				} catch (MTextInstanceClosedException e) {
					throw new DocumentStorageException(e, documentName);
				} catch (ProviderException e) {
					throw new DocumentStorageException(e, documentName);
				} catch (IOException e) {
					throw new DocumentStorageException(e, documentName);
				}
			}
			return null;
		}
	}

	private class ExportCallbackImpl implements PreviewWindow.ExportCallback {
		ExportCallbackImpl() {
		}

		public void exportDocument(final UI ui, IErrorDialogProvider window,
				DocumentName documentName, MultiProperties printParams, String targetFormat,
				PageRange pageRange, OutputStream target) throws OperationFailedException,
				IOException {
			// Sends one export task for the named document and folder; the numeric parameters are
			// passed as -1, and there is no print result.
			MTextActivationServerImpl mtext = (MTextActivationServerImpl) getMTextActivationServer();

			TaskExportDocumentData task = new TaskExportDocumentData();
			task.setDocument(documentName.getName(), -1, -1);
			task.setFolder(documentName.getFolder(), -1);
			task.setTargetFormat(targetFormat);
			task.setTarget(target);
			task.setPrintResult(null);
			task.setPageRange(pageRange);

			TaskResultExportDocument result = (TaskResultExportDocument) mtext
					.executeSingleTask(task);

			// Result data is written to the target before the return code is checked, so the
			// target receives whatever data came back even when an exception follows.
			if (result.getData() != null) {
				target.write(result.getData());
			}

			// 0 means success; 1015 reports a formatting error, 3077 raises a rights exception for
			// PRINT_DOCUMENTS, and any other code gives a generic export failure with the server's
			// error text.
			switch (result.getReturnCode()) {
			case 0:
				// NOP
				break;
			case 1015: {
				String message = MessageFormat.format("Export failed due to a formatting error ({0})", //$NON-NLS-1$
						result.getError());
				throw new OperationFailedException(
						message,
						MessageFormat.format(Messages.getString("DocumentsView.ExportFailedFormattingError"), //$NON-NLS-1$
								result.getError()), true);
			}
			case 3077:
				throw new DocumentOpenRightsException(result.getError(), documentName, false,
						AccessPermission.PRINT_DOCUMENTS);
			default:
				String message = MessageFormat.format("Export failed ({0})", result.getError()); //$NON-NLS-1$
				throw new OperationFailedException(message,
						MessageFormat.format(Messages.getString("DocumentsView.ExportFailed"), //$NON-NLS-1$
								result.getError()), true);
			}
		}

	}

	private class DocumentsViewLazyContentProvider implements ILazyTreeContentProvider {
		/**
		 * Number of extra accepted rows fetched beyond the requested index, so scrolling does not
		 * hit the server for every row.
		 */
		private static final int READ_AHEAD = 128;

		@SuppressWarnings("rawtypes")
		private ArrayList mElementList;

		@SuppressWarnings("rawtypes")
		private HashMap mVersionsCache;

		@SuppressWarnings("rawtypes")
		private HashMap mDocumentVersionsCache;

		@SuppressWarnings("rawtypes")
		private Iterator mCurrentIterator;

		private Folder mCurrentFolder;

		private AbstractTreeFilter mCurrentfilter;

		private int mVersionsOrder;

		private boolean mRefresh;

		private int mUIChildCount;

		/**
		 * standard ctor
		 */
		@SuppressWarnings("rawtypes")
		public DocumentsViewLazyContentProvider() {
			mElementList = new ArrayList();
			mVersionsCache = new HashMap();
			mDocumentVersionsCache = new HashMap();
			mVersionsOrder = SWT.DOWN;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
		 * java.lang.Object, java.lang.Object)
		 */
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
		 */
		public void dispose() {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ILazyTreeContentProvider#getParent(java.lang.Object)
		 */
		public Object getParent(Object element) {
			// The lazy tree never asks for parents here; null is returned for every element.
			return null;
		}

		public void requestRefresh() {
			mRefresh = true;
		}

		public void setVersionsSortOrder(int dir) {
			mVersionsOrder = dir;
		}

		public void updateChildCount(Object element, int currentChildCount) {
			// A child count request is handled as a lookup of index 0 without replacing a row,
			// which loads the first block when needed.
			updateElementsInternal(element, 0, false);
		}

		public void updateElement(Object parent, int index) {
			updateElementsInternal(parent, index, true);
		}

		@SuppressWarnings("unchecked")
		private Object getElement(Folder folder, int index, AbstractTreeFilter filter) {
			// A different folder object, a different filter instance or a pending refresh resets
			// the rows and caches; the new iterator uses the view's current search filter.
			if (folder != mCurrentFolder || filter != mCurrentfilter || mRefresh) {
				mElementList.clear();
				mVersionsCache.clear();
				mDocumentVersionsCache.clear();
				mCurrentFolder = folder;
				mCurrentIterator = getFolderResourceIterator(mCurrentFolder, getFilter());
				mCurrentfilter = filter;
				mUIChildCount = 0;
				mRefresh = false;
			}
			// Example: with 0 rows loaded and index 0, 128 rows are read; with 128 loaded and
			// index 127, 128+127-128 = 127 more are read.
			if (index >= mElementList.size() - 1) {
				try {
					lookAhead(mElementList, mCurrentIterator, READ_AHEAD + index
							- mElementList.size(), mCurrentfilter);
				} catch (ConcurrentModificationException e) {
					// When the folder changed during iteration, the rows are rebuilt from a new
					// iterator and the same index is requested again.
					mRefresh = true;
					// restart search
					return getElement(folder, index, filter);
				}
			}
			// An index beyond the rows available after reading ahead yields null, and no row is
			// replaced.
			if (index < mElementList.size()) {
				return mElementList.get(index);
			}
			return null;
		}

		private int getElementCount() {
			return mElementList.size();
		}

		@SuppressWarnings("unchecked")
		private void lookAhead(List elementList, Iterator it, int count, AbstractTreeFilter filter) {
			// count counts accepted rows only, so filtered-out items do not use it up; reading
			// stops early when the iterator runs out, and a count of zero or less reads nothing.
			int idx = 0;
			while (it.hasNext() && idx < count) {
				Object item = it.next();
				if (DocumentsView.this.filter(item, filter)) {
					elementList.add(item);
					idx++;
				}
			}
		}

		protected void updateElementsInternal(Object parent, int index, boolean replace) {
			AbstractTreeFilter filter = getDocumentListFilter();
			int newCount = 0;
			if (parent instanceof Object[]) {
				Object[] parentSet = (Object[]) parent;
				// Folder rows: fetch the element, update the child count only when it changed, and
				// replace the row; resource and document information rows get one placeholder
				// child so they can be expanded, and their real count is set on expansion.
				if (parentSet.length > 0) {
					Object parentItem = parentSet[0];
					if (parentItem instanceof Folder) {
						Object item = getElement((Folder) parentItem, index, filter);
						newCount = getElementCount();
						if (mUIChildCount != newCount) {
							getTreeViewer().setChildCount(parent, newCount);
							mUIChildCount = newCount;
						}
						if (replace && item != null) {
							getTreeViewer().replace(parent, index, item);
							if (item instanceof IResourceInformation
									|| item instanceof DocumentInformation) { // can be
																				// expanded
								getTreeViewer().setChildCount(item, 1);
							}
						}
					}
				}
			} else if (parent instanceof IResourceInformation) {
				// Version children come from the cache; with SWT.DOWN the index is mirrored, so
				// with 5 versions row 0 shows the list's element 4.
				ArrayList<IResourceVersion> versionList = getVersionsForResource((IResourceInformation) parent);
				int childCount = versionList.size();
				getTreeViewer().setChildCount(parent, childCount);
				if (replace) {
					int verIndex = index;
					if (mVersionsOrder == SWT.DOWN) {
						verIndex = childCount - 1 - index;
					}
					getTreeViewer().replace(parent, index, versionList.get(verIndex));
				}
			} else if (parent instanceof TextDocumentInformation) {
				// Same mirroring for text document versions; for example, with 3 versions row 2
				// shows the list's element 0.
				List<DocumentVersion> versions = getVersionsForDocument((TextDocumentInformation) parent);
				getTreeViewer().setChildCount(parent, versions.size());
				if (replace) {
					int verIndex = index;
					if (mVersionsOrder == SWT.DOWN) {
						verIndex = versions.size() - 1 - index;
					}
					getTreeViewer().replace(parent, index, versions.get(verIndex));
				}
			}
		}

		/**
		 * get versions
		 * 
		 * @param info
		 * @return the list of versions
		 */
		private List<DocumentVersion> getVersionsForDocument(DocumentInformation info) {
			// The cache key relies on the DocumentInformation's own equals and hashCode; the cache
			// is cleared whenever getElement resets the rows.
			@SuppressWarnings("unchecked")
			ArrayList<DocumentVersion> result = (ArrayList<DocumentVersion>) mDocumentVersionsCache
					.get(info);
			if (result == null) {
				result = new ArrayList<>();
				ReadOnlyListIterator<DocumentVersion> it = info.getDocumentVersions();
				while (it.hasNext())
					result.add(it.next());
				mDocumentVersionsCache.put(info, result);
			}
			return result;
		}

		/**
		 * get versions
		 * 
		 * @param resource
		 * @return the list of versions
		 */
		@SuppressWarnings("unchecked")
		private ArrayList<IResourceVersion> getVersionsForResource(IResourceInformation resource) {
			// Resource versions are read from the server once per resource and then reused until
			// the rows are reset.
			ArrayList<IResourceVersion> result = (ArrayList<IResourceVersion>) mVersionsCache
					.get(resource);
			if (result == null) {
				Iterator it = resource.getResourceVersions();
				ArrayList<IResourceVersion> dataList = new ArrayList<>();
				while (it.hasNext()) {
					IResourceVersion data = (IResourceVersion) it.next();
					dataList.add(data);
				}
				mVersionsCache.put(resource, dataList);
				result = dataList;
			}
			return result;
		}
	}

	/**
	 * Editor input holding the document content in memory.
	 */
	private class DocumentsViewEditorInput extends MemoryBasedEditorInput implements IDisposable {
		private final DocumentInformation mDocumentInformation;
		private final ResourceType mResourceType;
		private final String mPath;
		private final FolderName mFolderName;
		private final ByteArrayInputOutputStream mDataStream;
		private final EmbeddedObjects mEmbeddedObjects;
		/**
		 * Resolved on the first IProject adapter request that finds a base folder.
		 */
		private IProject mProject;

		/**
		 * standard ctor
		 * 
		 * @param name
		 * @param tooltip
		 * @param documentInformation
		 * @param resourceType
		 * @param path
		 * @param folderName
		 * @param dataStream
		 * @param embeddedObjects
		 */
		private DocumentsViewEditorInput(String name, String tooltip,
				DocumentInformation documentInformation, ResourceType resourceType, String path,
				FolderName folderName, ByteArrayInputOutputStream dataStream,
				EmbeddedObjects embeddedObjects) {
			super(name, tooltip);
			mDocumentInformation = documentInformation;
			mResourceType = resourceType;
			mPath = path;
			mFolderName = folderName;
			mDataStream = dataStream;
			mEmbeddedObjects = embeddedObjects;
			// Registration makes the document visible to RemoteProvider while the editor is open;
			// dispose undoes it.
			if (documentInformation != null) {
				mOpenedDocuments.add(documentInformation);
			}
		}

		public InputStream getContents() {
			// Content comes from the in-memory buffer filled in openSelectedDocumentsInEditor, not
			// from the server.
			return mDataStream.toInputStream(true);
		}

		public boolean getReadOnly() {
			// Every input from this view is read-only; changes have to go through the save-as
			// file.
			return true;
		}

		public IPath getFullPath() {
			// The path built in openSelectedDocumentsInEditor, for example "Sales\\Offer.mtx".
			return new Path(mPath);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
		 */
		public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
			if (IProject.class.equals(adapter)) {
				// mProject is set only when a base folder is found, so when none is found, later
				// requests repeat the search.
				if (mProject == null) {
					FolderName base = null;
					if (ResourceType.DOCUMENT_CONTAINER.equals(mResourceType)
							|| ResourceType.DOCUMENT.equals(mResourceType)) {
						BaseSearchHandler handler = new BaseSearchHandler();
						MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
						// Containers are read as ZIP content and plain documents as uncompressed
						// content.
						Compression compression = ResourceType.DOCUMENT_CONTAINER
								.equals(mResourceType) ? Compression.ZIP : Compression.NONE;
						try {
							Content content = new Content(getContents(), compression);
							BufferedReader contentReader = new BufferedReader(new InputStreamReader(
									content.getMainContentStream(), "UTF-8")); //$NON-NLS-1$
							String line;
							// Lines of the main content are scanned until the first BASE command,
							// and only that command is parsed; an IOException leaves base null.
							while ((line = contentReader.readLine()) != null) {
								MTextCommand cmd = MTextCommand.getCommand(line);
								if (MTextCommand.BASE.equals(cmd)) {
									parser.parseCommand(cmd, line);
									break;
								}
							}
							base = handler.getBase();
						} catch (IOException e) {
						}
					} else if (mFolderName.isProjectSubfolder()) {
						base = mFolderName.getProjectFolder();
					}
					if (base != null) {
						mProject = ResourcesPlugin.getWorkspace().getRoot().getProject(
								base.getProjectName());
					}
				}
				return mProject;
			}
			if (IDocumentInformation.class.equals(adapter)) {
				// Only DocumentInformationImpl can supply the editor's document information; any
				// other value gives null.
				return mDocumentInformation instanceof DocumentInformationImpl ? ((DocumentInformationImpl) mDocumentInformation).getDocumentInfo()
						: null;
			}
			if (EmbeddedObjects.class.equals(adapter)) {
				return mEmbeddedObjects;
			}
			if (IFile.class.equals(adapter)) {
				// The IFile adapter returns the save-as file set when the editor was opened.
				return getSaveAsFile();
			}
			return super.getAdapter(adapter);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.ui.services.IDisposable#dispose()
		 */
		public void dispose() {
			// Removes the registration, so RemoteProvider stops answering for this document once
			// its editor closes.
			if (mDocumentInformation != null) {
				mOpenedDocuments.remove(mDocumentInformation);
			}
		}
	}

	/**
	 * Collects the folder given by a BASE command during parsing and leaves every line unchanged
	 * when asked to resolve variables.
	 */
	private static class BaseSearchHandler extends AbstractMTextDocumentSyntaxHandler implements
			MTextDocumentSyntaxHandler {
		private FolderName mBase;

		public String resolveVariables(MTextCommand command, String line)
				throws MTextFormatException {
			return line;
		}

		public void handleBase(FolderName base) throws MTextFormatException {
			mBase = base;
		}

		public FolderName getBase() {
			return mBase;
		}
	}
}
