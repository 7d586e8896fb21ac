/*
 * Builds the body of a Styles view: one tree, shared by a "style" tab and a "layout" tab, lists
 * the paragraph styles or the section layouts, with StylesProvider as both content provider and
 * label source. The tree input is a set of editor inputs or projects. In linked mode that set
 * comes from the active editor through the part listener. Otherwise it comes from the Project
 * Explorer selection through a selection listener. Both paths hand the set to updateSelectionJob,
 * which sets the input and attaches style/layout listeners to the active document editor; those
 * listeners then drive SelectStyleJob to highlight the style or layout under the caret. Edits made
 * through the view join a private undo context, so the view's undo and redo act only on them.
 */
package de.dorrevia.mtext.workbench.styles.views;

import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.SectionLayout;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.ui.LayoutListListener;
import de.dorrevia.mtext.editor.ui.StyleListListener;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.syntax.AtomStyleSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxElementDesc;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.views.ISyntaxTreeProvider;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeProvider;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditor;
import de.dorrevia.mtext.workbench.doceditor.core.IStylesEditingSupport;
import de.dorrevia.mtext.workbench.styles.Messages;
import de.dorrevia.mtext.workbench.styles.StyleUtils;
import de.dorrevia.mtext.workbench.styles.dialogs.StyleLayoutCreationDialog;
import de.dorrevia.tools.util.ObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.eclipse.text.undo.IDocumentUndoManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.navigator.CommonNavigatorMessages;
import org.eclipse.ui.internal.navigator.NavigatorSafeRunnable;
import org.eclipse.ui.navigator.resources.ProjectExplorer;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;
import org.eclipse.ui.views.properties.PropertySheet;

public class StylesLayoutsComposite extends Composite {

	/**
	 * Memento key: saveState writes the link toggle under it and loadState reads it back.
	 */
	private final String LINK_TO_CURRENT_DOCUMENT_MEMENTO_KEY = "linkToCurrentDocumentSL"; //$NON-NLS-1$

	private IAction mExpandAllAction;

	private IAction mCollapseAllAction;
	
	private IAction mRefreshAction;
	
	// toggles whether the tree state is linked to the currently opened document
	private IAction mLinkToCurrentDocumentAction;
	
	/**
	 * Input set for the tree. update() fills it with the active editor's input, and the explorer
	 * listener fills it with projects. updateSelectionJob compares it with the current viewer
	 * input so the input is only replaced when the contents differ. The add action reads its first
	 * element as an IFileEditorInput or an IProject.
	 */
	private Set<Object> mSelection;
	
	/**
	 * Paired by index with COLUMN_WIDTHS; the constructor loop runs over this array's length, so
	 * both arrays must keep the same length.
	 */
	private static final String[] COLUMN_TITLES = new String[] { Messages
			.getString("StylesLayoutsComposite.Name"), Messages.getString("StylesLayoutsComposite.Resource") }; //$NON-NLS-1$ //$NON-NLS-2$;
	
	
	private static final int[] COLUMN_WIDTHS = new int[] { 120, 220 };
	
	/**
	 * Delay in milliseconds passed to Job.schedule for both selection jobs, so the tree update
	 * runs after the triggering editor or selection event has finished.
	 */
	protected static final long LINK_HELPER_DELAY = 120L;
	
	private TreeViewer mTreeViewer;

	// for NLS support
	private Messages mMessages;

	private ISelectionService mSelectionService;

	private ISelectionListener mSelectionListener;
	
	private Action mSaveAction;

	private Action mAddAction;

	private Action mDeleteAction;
	
	private Action mEditAction;
	
	private IPartService	mPartService;
	private IPartListener	partListener; 
	private IWorkbenchPartSite	mSite;

	
	/**
	 * Syntax tree provider of the most recently activated editor; setTreeProvider keeps the
	 * StylesProvider registered as a listener on this one only.
	 */
	private ISyntaxTreeProvider	mSyntaxProvider;
	private IStylesStateListener	mStylesStateListener;
	private StyleListListener	mEditorStyleListener;
	private LayoutListListener	mEditorLayoutListener;
	/**
	 * Handed to the active document editor while the view is linked, and taken back (set to null)
	 * on deactivation and in update().
	 */
	private IStylesEditingSupport	mStylesEditingSupport;
	
	private StylesProvider	mStylesProvider;
	/**
	 * Context shared by the view's undo and redo handlers; operations join it in the history
	 * listener and leave it when their document's editor closes.
	 */
	private ObjectUndoContext	mUndoContext;
	private IOperationHistory	mHistory;

	private Action	mApplyChanges2StyleAction;
	private TabFolder	mTabFolder;
	

	public StylesLayoutsComposite(Composite parent, int style,
	        ISelectionService selectionService,
			IActionBars actionBars,
			IPartService	partService,
			IWorkbenchPartSite	site,
			IStylesStateListener	stylesStateListener) {
		
		// The call order below matters. initPartListener creates the StylesProvider before
		// createTreeViewer installs it, and makeActions must run before the toolbar and popup menu
		// add its actions. The undo handlers must exist before any partClosed notification uses
		// them.
		super(parent, style);
		mSelectionService = selectionService;
		mStylesStateListener = stylesStateListener;
		mMessages = new Messages();
		mSite = site;

		setLayout(new GridLayout(1, false));

		mTabFolder = new TabFolder(this, SWT.BOTTOM);
		mTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		final TabItem	tbtmStyleItem = new TabItem(mTabFolder, SWT.NONE);
		tbtmStyleItem.setText(Messages.getString("StylesLayoutsComposite.Style")); //$NON-NLS-1$
		final Tree tree = new Tree(mTabFolder, SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		
		// Must be set before initPartListener, which registers the part listener on it.
		mPartService = partService;
		initPartListener();
		
		// create viewer
		createTreeViewer(tree);		

		tbtmStyleItem.setControl(tree);
				
		final TabItem	tbtmLayoutItem = new TabItem(mTabFolder, SWT.NONE);
		tbtmLayoutItem.setText(Messages.getString("StylesLayoutsComposite.Layout")); //$NON-NLS-1$
		// Both tabs share the same Tree and viewer; switching tabs flips the provider between styles
		// and layouts in the tab listener below. Where setControl moves the control into its item's
		// page (GTK), the selected item takes the tree again, here and on each switch.
		tbtmLayoutItem.setControl(tree);
		tbtmStyleItem.setControl(tree);
		
		// On a tab switch, the tree moves to the selected item, the provider flips between styles
		// (tab 0) and layouts, and the tree is rebuilt and fully expanded. Then the current editor
		// style or layout is reselected at once (delay 0), and the add/delete tooltips are
		// relabelled for the new tab.
		mTabFolder.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				mTabFolder.getItem(mTabFolder.getSelectionIndex()).setControl(tree);
				getStylesProvider().setProcessingStyle(isStyleTabSelected());
				mTreeViewer.refresh();
				mTreeViewer.expandAll();
				selectCurrentEditorItem(0L);

				// update labels
				updateTranslations();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				// ignore
			}});


		// undo/redo actions
		createUndoRedoActionsSupport(actionBars);

		makeActions();
		fillLocalToolBar(actionBars.getToolBarManager());
		
		createScenariosTreePopupMenu();
		
		// Lets the workbench Refresh command (for example F5) run the view's refresh action while
		// the view is active.
		actionBars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mRefreshAction);
		
		// add column headings
		for (int i = 0; i < COLUMN_TITLES.length; i++) {

			TreeColumn column = new TreeColumn(tree, SWT.NONE);
			column.setText(COLUMN_TITLES[i]);
			column.setWidth(COLUMN_WIDTHS[i]);
		}
		
		// Publishes the tree selection to the workbench, so views such as Properties follow the
		// selected style or layout.
		mSite.setSelectionProvider(mTreeViewer);
	}

	/**
	 * Only the tooltips differ per tab. They are chosen by isStyleTabSelected, so this method has
	 * to run again after every tab switch.
	 */
	private void updateTranslations() {
		// update action labels for the selected tab
		mDeleteAction.setText(Messages.getString("StylesLayoutsComposite.Delete")); //$NON-NLS-1$
		mDeleteAction.setToolTipText(isStyleTabSelected() ? 
				Messages.getString("StylesLayoutsComposite.DeleteStyle") 
				: Messages.getString("StylesLayoutsComposite.DeleteLayout")); //$NON-NLS-1$ //$NON-NLS-2$
		mAddAction.setText(Messages.getString("StylesLayoutsComposite.Add")); //$NON-NLS-1$
		mAddAction.setToolTipText(isStyleTabSelected() ? 
				Messages.getString("StylesLayoutsComposite.AddNewStyle")
				: Messages.getString("StylesLayoutsComposite.AddNewLayout")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * UI job that selects the tree node for the style or layout stored through setParentStyle. A
	 * null value clears the selection. A value the provider cannot map leaves the current
	 * selection as it is.
	 */
	class SelectStyleJob extends UIJob {

		private Comparable	currentStyle;


		public SelectStyleJob(String name) {
	        super(name);
        }

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			
			if (currentStyle == null) {
				mTreeViewer.setSelection(StructuredSelection.EMPTY);
			} else {
				// find the current style in the tree
				SyntaxElementDesc rootDesc = getStylesProvider().mapParagraphStyle2StyleDesc(currentStyle);
				if (rootDesc != null) {
					mTreeViewer.setSelection(new StructuredSelection(rootDesc));
					// update labels is needed
					mTreeViewer.refresh();
				}
			}
			

			return Status.OK_STATUS;
		}


		/**
		 * Despite the "parent" name, this accessor pair holds the style or layout to select, as
		 * set by selectCurrentEditorItem.
		 */
		public Comparable getParentStyle() {
        	return currentStyle;
        }


		public void setParentStyle(Comparable parentStyle) {
        	currentStyle = parentStyle;
        }
	}
	
	private SelectStyleJob	mSelectStyleJob;
	/**
	 * Last layout and style reported by the editor listeners; selectCurrentEditorItem picks one of
	 * them by the provider's current mode.
	 */
	protected SectionLayout	mCurrentLayout;
	protected ParagraphStyle	mCurrentStyle;

	/**
	 * Creates the StylesProvider, the selection job, and every listener the view needs. Only the
	 * part listener is registered here. The explorer selection listener is added by
	 * setLinkToCurrentDocument, and the editor listeners are added by updateSelectionJob.
	 */
	protected void initPartListener() {
		// Forwards dirty-state changes of open documents to the provider. It is added to each
		// activated editor's document provider and removed when that editor closes.
		final IElementStateListener	elementListener = new IElementStateListener() {
			
			public void elementMoved(Object originalElement, Object movedElement) {
				// ignore
            }
			
			public void elementDirtyStateChanged(Object element, boolean isDirty) {
				getStylesProvider().elementDirtyStateChanged(element, isDirty);
            }
			
			public void elementDeleted(Object element) {
				// ignore
            }
			
			public void elementContentReplaced(Object element) {
				// ignore
            }
			
			public void elementContentAboutToBeReplaced(Object element) {
				// ignore
            }
		};
		
		
		// The provider starts in style mode to match tab 0, which is selected when the TabFolder
		// is created.
		mStylesProvider = new StylesProvider(mStylesStateListener, elementListener);
		getStylesProvider().setProcessingStyle(true);

		mSelectStyleJob = new SelectStyleJob(Messages.getString("StylesLayoutsComposite.SelectItem")); //$NON-NLS-1$

		// create a listener to get notification about changes in the document
		mEditorStyleListener = new StyleListListener() {
			
			@Override
			public void stylesChanged(	ParagraphStyle currentStyle,
										Iterator<StyleInfo> styles) {
				mCurrentStyle = currentStyle;
				selectCurrentEditorItem(LINK_HELPER_DELAY);
			}
		};
		mEditorLayoutListener = new LayoutListListener() {
			
			@Override
			public void layoutChanged(SectionLayout currentLayout) {
				mCurrentLayout = currentLayout;
				selectCurrentEditorItem(LINK_HELPER_DELAY);
            }
		};

		partListener = new IPartListener() {
			
			// Resolves the document provider through the part's IEditorInput adapter; null when
			// the part has no editor input.
			IDocumentProvider getDocumentProvider(final IWorkbenchPart part) {
				IEditorInput editorInput = (IEditorInput) part.getAdapter(IEditorInput.class);
				return editorInput == null ? null : DocumentProviderRegistry.getDefault().getDocumentProvider(editorInput);
			}
			
				
			// Rebuilds mSelection from the active editor's input, or leaves it empty when there is
			// no active editor, which makes updateSelectionJob clear the tree. The style listener
			// and editing support are removed from the active document editor here because
			// updateSelectionJob adds them again. The edit toggle is enabled and checked to match
			// that editor's paragraph-editing state.
			private void update() { 
				mSelection = new HashSet<Object>();
				mAddAction.setEnabled(true);
				mSaveAction.setEnabled(true);
				
				IWorkbenchPage	page = mSite.getPage();
				
				if (page != null){
					IEditorPart editor= page.getActiveEditor();
					
					if (editor != null) {
						AbstractDocumentEditor	documentEditor = getDocumentEditor();

						if (documentEditor != null) {
							documentEditor.getEditor().removeStyleListListener(mEditorStyleListener);
							documentEditor.setStylesEditingSupport(null);
						}
						
						mEditAction.setEnabled(documentEditor != null);

						if (documentEditor != null) {
							mEditAction.setChecked(documentEditor.getEditor().isModelParagraphEditing());
						}

						// get the file for this
						IEditorInput	input = editor.getEditorInput();
						mSelection.add(input);
					}
					
					// schedule to select this document in tree and keep tree expanded
					updateSelectionJob.schedule(LINK_HELPER_DELAY);
				}
            }
			
			// Only editors matter. The editor's syntax provider replaces the previous one, its
			// document provider gets the dirty-state listener, and the edit action stays disabled
			// unless update() enables it again. When the view is not linked, update() is skipped
			// and the tree keeps the explorer-based input.
			public void partActivated(IWorkbenchPart part) {
				
				if (!(part instanceof IEditorPart)) {
	                return;
                }
				
				ISyntaxTreeProvider provider = (ISyntaxTreeProvider) part.getAdapter(ISyntaxTreeProvider.class);
				setTreeProvider(provider);
				
				IDocumentProvider documentProvider = getDocumentProvider(part);
				if (documentProvider != null) {
					documentProvider.addElementStateListener(elementListener);
				}

				mEditAction.setEnabled(false);

				if (!ignoreEditorActivation) {
					update();
				}

            }
			
			public void partBroughtToTop(IWorkbenchPart part) {
				// ignore
            }
			
			// Clears the syntax provider and detaches the closed document's operations from the
			// view's undo and redo history. Those operations stay in the workbench history under
			// the document's own context. Then the provider is told about the closed input, and
			// the undo/redo handlers refresh their labels and enablement.
			public void partClosed(IWorkbenchPart part) {
			
				if (!(part instanceof IEditorPart)) {
	                return;
                }
				
				setTreeProvider(null);

				IDocumentProvider documentProvider = getDocumentProvider(part);
				IEditorInput 	editorInput = (IEditorInput) part.getAdapter(IEditorInput.class);
				
				if (documentProvider != null) {
					// remove all operations from this document that where appended to our undo context
					IDocument document = documentProvider.getDocument(editorInput);
					IDocumentUndoManager documentUndoManager = DocumentUndoManagerRegistry.getDocumentUndoManager(document);
					if (documentUndoManager != null) {
						// An operation belongs to the closed document when it carries that
						// document's undo context. Only the view's context is removed from such
						// operations; other operations in the view's history are kept.
						IUndoableOperation[] undoHistory = mHistory.getUndoHistory(mUndoContext);
						for (IUndoableOperation operation : undoHistory) {
							if (operation.hasContext(documentUndoManager.getUndoContext())) {
								operation.removeContext(mUndoContext);
							}
						}
						
						// remove all operations from this document that where appended to our redo context
						undoHistory = mHistory.getRedoHistory(mUndoContext);
						for (IUndoableOperation operation : undoHistory) {
							if (operation.hasContext(documentUndoManager.getUndoContext())) {
								operation.removeContext(mUndoContext);
							}
						}
						
					}
					
					try {
						getStylesProvider().editorClosed(editorInput);
					} catch (CoreException e) {
						CommonPlugin.logError(this.getClass(), "Editor close failed.", e);
					}
					
					mUndoAction.update();
					mRedoAction.update();
					
					documentProvider.removeElementStateListener(elementListener);
					
					// Runs only when a document provider was found; in linked mode the tree then
					// follows whichever editor remains active.
					if (!ignoreEditorActivation) {
						update();
					}
				}
            }
			
			// getDocumentEditor reads the page's active editor, not the part argument. Both
			// listeners and the editing support are removed from that editor, so they only stay
			// attached while an editor is active.
			public void partDeactivated(IWorkbenchPart part) {
				
				if (!(part instanceof IEditorPart)){
	                return;
                }
				
				AbstractDocumentEditor	documentEditor = getDocumentEditor();
				if (documentEditor != null) {
					documentEditor.getEditor().removeStyleListListener(mEditorStyleListener);
					documentEditor.getEditor().removeLayoutListListener(mEditorLayoutListener);
					documentEditor.setStylesEditingSupport(null);
				}
            }
			
			public void partOpened(IWorkbenchPart part) {
	            // ignore
            }
		};
		
		mPartService.addPartListener(partListener);
		
		
		// Used only while the view is not linked. It reacts only to Project Explorer, and it is
		// muted by ignoreSelectionChanged while updateSelectionJob is changing the tree. Each
		// accepted selection replaces the input with the projects of the selected resources.
		mSelectionListener = new ISelectionListener() {
			public void selectionChanged(IWorkbenchPart part, ISelection selection) {

				if (!(part instanceof ProjectExplorer)) {
					return;
				}
	
				if (ignoreSelectionChanged) {
					return;
				}
	
				mSelection = getSelectedProjects(selection);
				updateSelectionJob.schedule(LINK_HELPER_DELAY);
			}
		};
		
		// Callback the document editor uses to push an edited automatic style back into the style
		// it derives from. The work runs asynchronously on the UI thread. Any exception is logged
		// rather than thrown to the caller.
		mStylesEditingSupport = new IStylesEditingSupport() {
			
			@Override
			public void applyChanges2Style(final ParagraphStyle paragraphStyleParam) {
				CommonPlugin.asyncExec(new Runnable() {
					
					public void run() {
						try {
							ParagraphStyle paragraphStyle = paragraphStyleParam;
							// Only automatic styles that have a parent are applied; anything else
							// returns without a change.
							if (!paragraphStyle.isAutomatic()) {
								return;
							}
							ParagraphStyle	parent = paragraphStyle.getParent();
							if (parent == null) {
								return;
							}
							
							// The automatic style's properties are merged into the parent, and the
							// parent's tab stops are replaced by the automatic style's. When the
							// parent returns no tab stop list, its tab stops are left as they are.
							parent.getProperties().merge(paragraphStyle.getProperties());
							List<TabStop> tabStops = parent.getTabStops(false);
							if (tabStops != null) {
								tabStops.clear();
								tabStops.addAll(paragraphStyle.getTabStops(false));
							}
							
							StylesProvider stylesProvider = getStylesProvider();
							SyntaxElementDesc desc = stylesProvider.getCurrentDesc();
							if (desc != null) {
								MTextRawDocumentWriter rawWriter = getDocumentEditor().getEditor().createRawWriter();
								
								StringBuffer	result = new StringBuffer();
								
								try {
									// The parent is written in raw form into result, and that text
									// then replaces the snippet of the style definition behind the
									// current tree node.
									rawWriter.writeParagraphStyle(parent, result, false);
									
									// Set before the snippet edit, so the history listener adds
									// the next operation to the view's undo context and clears the
									// flag.
									stylesProvider.setPendingOperation(true);
									
									stylesProvider.openEditorBuffer(desc, true);
									AtomStyleSyntax	atomStyleSyntax = (AtomStyleSyntax) desc.getAtomMTextSyntax();
									atomStyleSyntax.getSnippet().set(atomStyleSyntax, result.toString(), atomStyleSyntax.getTag(), null, atomStyleSyntax.getInsertionTag());
									// Keeps the dirty list free of duplicates when the same style
									// is applied more than once before a save.
									if (!stylesProvider.getDirtyElements().contains(desc)) {
										stylesProvider.getDirtyElements().add(desc);
									}
									stylesProvider.inputChanged(mTreeViewer, null, mSelection);
									stylesProvider.checkDirty();
									updateSelectionJob.schedule(LINK_HELPER_DELAY);
								} catch (IOException e) {
									CommonPlugin.logError(getClass(), "applyChanges2Style failed.", e);
								}
							} else {
								CommonPlugin.logError(getClass(), "applyChanges2Style failed. Cannot find paragraph with name " + paragraphStyle.getName());
							}
						} catch (Exception e) {
							CommonPlugin.logError(getClass(), "applyChanges2Style failed.", e);
						}
					}
				});
			}
		};

	}

	/**
	 * In style mode the last reported paragraph style is selected; in layout mode the last
	 * reported section layout is selected. Either may still be null, which clears the tree
	 * selection.
	 */
	protected void selectCurrentEditorItem(long delay) {
		mSelectStyleJob.setParentStyle(getStylesProvider().isProcessingStyle() ? mCurrentStyle : mCurrentLayout);
		mSelectStyleJob.schedule(delay);
	}

	/**
	 * Moves the StylesProvider's listener registration from the old syntax provider to the new
	 * one. Passing null only unregisters it. An unchanged provider (per ObjectUtils.equals)
	 * returns early, so the listener is not registered twice.
	 */
	protected void setTreeProvider(ISyntaxTreeProvider provider) {
		
		if (ObjectUtils.equals(mSyntaxProvider, provider, true)) {
	        return;
        }
		
		if (mSyntaxProvider != null) {
			mSyntaxProvider.removeSyntaxProviderListener(getStylesProvider());
		}
		
		mSyntaxProvider = provider;
		
		if (mSyntaxProvider != null) {
			mSyntaxProvider.addSyntaxProviderListener(getStylesProvider());
		}
	}

	/**
	 * True while updateSelectionJob changes the tree, so the explorer listener does not react to
	 * that change.
	 */
	private boolean ignoreSelectionChanged = false;
	/**
	 * True while the view is not linked. It stops editor activation and closing from replacing the
	 * input, and it stops listeners from being attached to the editor.
	 */
	private boolean ignoreEditorActivation = false;
	private UIJob updateSelectionJob = new UIJob(CommonNavigatorMessages.Link_With_Editor_Job_) {

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// A delayed run can start after the view has been disposed; the tree must not be
			// touched then.
			if (isDisposed()) {
				return Status.OK_STATUS;
			}
			// SafeRunner catches and logs exceptions thrown by run(), so a failing update does not
			// abort the UI job.
			SafeRunner.run(new NavigatorSafeRunnable() {
				@Override
				public void run() throws Exception {

					// An empty input set clears the tree (else branch). This happens, for example,
					// when the explorer selection contains no resources, or when update() found no
					// active editor.
					if (!mSelection.isEmpty()) {
						ignoreSelectionChanged = true;

						if	(!mSelection.equals(mTreeViewer.getInput())) {
							// The cast assumes the active syntax provider is a SyntaxTreeProvider
							// or null.
							getStylesProvider().setSyntaxTreeProvider((SyntaxTreeProvider) mSyntaxProvider);
							mTreeViewer.setInput(mSelection);
							getStylesProvider().checkDirty();
						}
						
						// The listeners are attached even when the input was unchanged. This pairs
						// with update(), which removes the style listener and editing support
						// before scheduling this job.
						if (!ignoreEditorActivation) {
							// if _not_ ignoring _any_ editor activation,
							// allow styles tree synchronization with current style or layout:

							// but on first!! => add the style list listener to the current editor page
							AbstractDocumentEditor	documentEditor = getDocumentEditor();
							if (documentEditor != null) {
								documentEditor.getEditor().addStyleListListener(mEditorStyleListener);
								documentEditor.getEditor().addLayoutListListener(mEditorLayoutListener);
								mTreeViewer.refresh();
							
								documentEditor.setStylesEditingSupport(mStylesEditingSupport);
							}
						}

						// Expanding after setInput keeps all styles visible whenever the input
						// changes.
						mTreeViewer.expandAll();
						ignoreSelectionChanged = false;
					} else {
						mTreeViewer.setInput(null);
						mTreeViewer.refresh();
					}
				}
			});
			return Status.OK_STATUS;
		}
	};

	private UndoActionHandler	mUndoAction;
	private RedoActionHandler	mRedoAction;

	/**
	 * @param tree
	 */
	private void createTreeViewer(Tree tree) {
		// Wraps the shared tree. A double-click on a style or layout node opens the file that
		// defines it in its default editor and asks the current syntax provider to select the
		// node's syntax element. Selection changes re-evaluate the delete and apply actions.
		mTreeViewer = new TreeViewer(tree);
		mTreeViewer.setContentProvider(getStylesProvider());
		mTreeViewer.setLabelProvider(new StylesLabelProvider(getStylesProvider()));

		mTreeViewer.addOpenListener(new IOpenListener() {
			
			public void open(OpenEvent event) {
				
				Object firstElement = ((ITreeSelection) event.getSelection()).getFirstElement();
				if (firstElement instanceof SyntaxElementDesc) {

					IFile	descFile = StylesProvider.getDescFile((SyntaxElementDesc) firstElement);
					
					if (descFile != null) {
						WorkspaceResourceUtils.openFileInDefaultEditor(descFile);

						mSyntaxProvider.selectNodes(new ISyntaxElement[]{((SyntaxElementDesc) firstElement).getAtomMTextSyntax()});
                    }
				}
            }
		});
		
		mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				
				updateActions(event.getSelection());
            }
		});

	}

	/**
	 * Delete is enabled only for a node without children, and apply only for a node the provider
	 * reports as modified. A non-structured selection disables both. The first element is cast to
	 * SyntaxElementDesc, so tree elements are expected to be of that type; an empty selection
	 * passes null to the provider.
	 */
	protected void updateActions(ISelection selection) {

		boolean	enableDeletion = false;
		boolean enableApplyChanges2Style = false;

		if (selection instanceof StructuredSelection) {
			SyntaxElementDesc	firstElement = (SyntaxElementDesc) ((StructuredSelection) selection).getFirstElement();
			enableDeletion = !getStylesProvider().hasChildren(firstElement);
			enableApplyChanges2Style = getStylesProvider().isElementModified(firstElement);
		} 
		
		mDeleteAction.setEnabled(enableDeletion);
		mApplyChanges2StyleAction.setEnabled(enableApplyChanges2Style);
    }

	/**
     * @return the styles provider
     */
    public StylesProvider getStylesProvider() {
        // Exists from initPartListener onward, so every caller after the constructor's first steps
        // can rely on it being non-null.
        return mStylesProvider;
    }

	/**
	 * Listens to the workbench-wide operation history. Each OPERATION_ADDED event that arrives
	 * while the provider's pending flag is set adds that operation to the view's context and
	 * clears the flag. So only the first operation after applyChanges2Style sets the flag joins
	 * the view's history.
	 */
	private void createUndoRedoActionsSupport(IActionBars actionBars) {
  		
		mUndoContext = new ObjectUndoContext(this, "Styles view");				 //$NON-NLS-1$

  		IWorkbenchOperationSupport	support = PlatformUI.getWorkbench().getOperationSupport();
  		mHistory = support.getOperationHistory();
		mHistory.addOperationHistoryListener(new IOperationHistoryListener() {
			public void historyNotification( OperationHistoryEvent event)  {
				if (event.getEventType() == OperationHistoryEvent.OPERATION_ADDED) {
					// check if this is a styles provider document operation and we should add it to our undo context
					if (getStylesProvider().isPendingOperation()) {
						event.getOperation().addContext(mUndoContext);
						getStylesProvider().setPendingOperation(false);
					}
				}
			}
	  	});
		
		// The handlers are bound to the view's own context, so Undo and Redo in this view only
		// cycle through operations that were added to it.
		mUndoAction = new UndoActionHandler(mSite, mUndoContext);
		mRedoAction = new RedoActionHandler(mSite, mUndoContext);
		
		actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(), mUndoAction);
		actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(), mRedoAction);
    }

	/**
	 * Returns the first selected element when it is a SyntaxElementDesc; for an empty selection or
	 * any other element type it returns null.
	 */
	private SyntaxElementDesc getSelectedStyleDesc() {
		
		ISelection	selection = mTreeViewer.getSelection();
		SyntaxElementDesc	selectedStyle =
			selection instanceof ITreeSelection && ((ITreeSelection) selection).getFirstElement() instanceof SyntaxElementDesc
				? (SyntaxElementDesc) ((ITreeSelection) selection).getFirstElement()
				: null;
		return selectedStyle;
	}
	
	/**
	 * Creates all toolbar and menu actions. Add, delete, edit and apply start disabled; update()
	 * and updateActions enable them later. The final updateTranslations call fills in the
	 * tab-dependent tooltips.
	 */
	private void makeActions() {
		mExpandAllAction = new Action() {

			public void run() {
				mTreeViewer.expandAll();
			}
		};
		mExpandAllAction.setText(Messages.getString("Common.ac_expandall_text")); //$NON-NLS-1$
		mExpandAllAction.setToolTipText(""); //$NON-NLS-1$
		mExpandAllAction.setImageDescriptor(mMessages.getImageDescriptor(Messages
				.getString("Common.ac_expandall_icon"))); //$NON-NLS-1$

		mCollapseAllAction = new Action() {

			public void run() {
				mTreeViewer.collapseAll();
			}
		};
		mCollapseAllAction.setText(Messages.getString("Common.ac_collapseall_text")); //$NON-NLS-1$
		mCollapseAllAction.setToolTipText(""); //$NON-NLS-1$
		mCollapseAllAction.setImageDescriptor(mMessages.getImageDescriptor(Messages
				.getString("Common.ac_collapseall_icon"))); //$NON-NLS-1$

		mRefreshAction = new RefreshAction() {
			
			@Override
			public void run() {
				mTreeViewer.refresh();
            }
		};
		
		// A toggle action's checked state has already flipped when run() is called, so isChecked
		// yields the new mode.
		mLinkToCurrentDocumentAction = new Action(Messages.getString("StylesLayoutsComposite.LinkWithEditor"),SWT.TOGGLE) { //$NON-NLS-1$
			public void run() {
				setLinkToCurrentDocument(mLinkToCurrentDocumentAction.isChecked());
			}
		};
		
		mLinkToCurrentDocumentAction.setToolTipText(Messages.getString("StylesLayoutsComposite.LinkWithEditorTip")); //$NON-NLS-1$
		// The descriptor fetches the shared "synced" image each time image data is requested,
		// rather than storing a copy of it.
		mLinkToCurrentDocumentAction.setImageDescriptor(new ImageDescriptor() {
			@Override
			public ImageData getImageData() {
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ELCL_SYNCED).getImageData();
			}
		});

		mSaveAction = new Action() {

			public void run() {
                doSave();
			}
		};
		mSaveAction.setText(Messages.getString("StylesLayoutsComposite.Save")); //$NON-NLS-1$
		mSaveAction.setToolTipText(Messages.getString("StylesLayoutsComposite.SaveChagedResources")); //$NON-NLS-1$
		mSaveAction.setImageDescriptor(mMessages.getImageDescriptor("icons/save.gif")); //$NON-NLS-1$
		// Enabled by update() once an editor has been activated in linked mode.
		mSaveAction.setEnabled(false);
		
		// add action
		mAddAction = new Action() {

			public void run() {
				// The dialog receives the OS paths of all documents the provider uses, plus the
				// active editor's file when it is a model file and not already listed. A selected
				// node becomes the proposed parent.
				ISelection	selection = mTreeViewer.getSelection();
				
				HashSet<IFile>	usedDocuments = getStylesProvider().getUsedDocuments(false);
				
				ArrayList<String> usedDocumentNames = new ArrayList<String>();
				for (IFile file : usedDocuments) {
					usedDocumentNames.add(file.getFullPath().toOSString());
				}
				
				IFile	activeFile = EclipseUtils.getActiveEditorFile();
				if (activeFile != null && WorkbenchResourceType.MODEL.equals(WorkbenchResourceType.getResourceType(activeFile))) {
        			String path = activeFile.getFullPath().toOSString();
        			if (!usedDocumentNames.contains(path)) {
        				usedDocumentNames.add(path);
					}
                }

				SyntaxElementDesc	parentStyle = 
					selection instanceof ITreeSelection && ((ITreeSelection) selection).getFirstElement() instanceof SyntaxElementDesc
						? (SyntaxElementDesc) ((ITreeSelection) selection).getFirstElement()
						: null;
	
				// Only the first input element is used. An editor input yields its file's project;
				// any other element is cast to IProject, as the explorer path produces.
				Object	selectedObj = mSelection.iterator().next();
				IProject	project = selectedObj instanceof IFileEditorInput ?
						((IFileEditorInput) selectedObj).getFile().getProject()
						: (IProject)selectedObj;

				StyleLayoutCreationDialog	styleLayoutCreationDialog = 
					new StyleLayoutCreationDialog(getShell(), usedDocumentNames, parentStyle, getStylesProvider(), project, isStyleTabSelected());
				if (styleLayoutCreationDialog.open() == Dialog.OK) {
					// The new entry is created as a style or as a layout depending on the tab that
					// is selected when the dialog closes with OK.
					getStylesProvider().addNewStyle(
						styleLayoutCreationDialog.getParentStyle(), 
						styleLayoutCreationDialog.getName(), 
						styleLayoutCreationDialog.getFileName(), 
						isStyleTabSelected());
					
				}
			}
		};
		mAddAction.setImageDescriptor(mMessages.getImageDescriptor("icons/add.gif")); //$NON-NLS-1$
		mAddAction.setEnabled(false);

		// delete action
		mDeleteAction = new Action() {

			public void run() {
				SyntaxElementDesc	selectedStyle = getSelectedStyleDesc();
		
				if (selectedStyle == null) {
	                return;
                }
				
				// Deleting needs the user's confirmation; cancelling returns without a change.
				if (CommonPlugin.confirmMessage("", Messages.getString("StylesLayoutsComposite.deleteStyleConfirm")) == false){ //$NON-NLS-1$ //$NON-NLS-2$
	                return;
                }
				
				getStylesProvider().deleteStyle(selectedStyle);
			}
		};
		mDeleteAction.setImageDescriptor(mMessages.getImageDescriptor("icons/delete.gif")); //$NON-NLS-1$
		mDeleteAction.setEnabled(false);

		// toogle editing
		mEditAction = new Action(Messages.getString("StylesLayoutsComposite.Edit"),SWT.TOGGLE) { //$NON-NLS-1$
			// Flips paragraph editing on the active document editor and keeps the toggle's checked
			// state in step with it; with no document editor nothing happens.
			public void run() {
				AbstractDocumentEditor	documentEditor = getDocumentEditor();
				
				if (documentEditor != null) {
        			boolean	enable = !documentEditor.getEditor().isModelParagraphEditing();
        			documentEditor.getEditor().setModelParagraphEditing(enable);
        			mEditAction.setChecked(enable);
                }
			}
		};
		mEditAction.setToolTipText(Messages.getString("StylesLayoutsComposite.EditStyle")); //$NON-NLS-1$
		mEditAction.setImageDescriptor(mMessages.getImageDescriptor("icons/edit.gif")); //$NON-NLS-1$
		mEditAction.setEnabled(false);
		
		
		mApplyChanges2StyleAction = new Action(Messages.getString("StylesLayoutsComposite.ApplyChanges"),SWT.TOGGLE) { //$NON-NLS-1$
			// Acts only when a node is selected and the provider's current style or layout differs
			// from its stored form. A ParagraphStyle is then routed through the editing support,
			// which updates the parent style asynchronously.
			public void run() {
				SyntaxElementDesc	styleDesc = getSelectedStyleDesc();
				if (styleDesc != null){
					StylesProvider	stylesProvider = getStylesProvider();
					Comparable	paragraphStyle = stylesProvider.getCurrentStyle();
					if (StyleUtils.isStyleOrLayoutChanged(paragraphStyle)) {
						// apply changes to existing style/layout and the entire document model
						if (paragraphStyle instanceof ParagraphStyle) {
			                mStylesEditingSupport.applyChanges2Style((ParagraphStyle)paragraphStyle);
						} else if (paragraphStyle instanceof SectionLayout) {
							
		                }
		            }
                }

			}
		};
		mApplyChanges2StyleAction.setToolTipText(Messages.getString("StylesLayoutsComposite.ApplyChanges")); //$NON-NLS-1$
		mApplyChanges2StyleAction.setImageDescriptor(mMessages.getImageDescriptor("icons/OK.gif")); //$NON-NLS-1$
		mApplyChanges2StyleAction.setEnabled(false);

		updateTranslations();
	}
	
	/**
	 * Adds a popup menu to the styles tree
	 */
	private void createScenariosTreePopupMenu() {
		// Registering the menu with the site lets other plug-ins contribute entries to it
		// alongside add, delete and apply.
		MenuManager popupMenu = new MenuManager();

		popupMenu.add(mAddAction);
		popupMenu.add(mDeleteAction);
		popupMenu.add(mApplyChanges2StyleAction);
		Menu menu = popupMenu.createContextMenu(mTreeViewer.getControl());
		mTreeViewer.getControl().setMenu(menu);

		mSite.registerContextMenu(popupMenu, mTreeViewer);
	}
	
	/**
	 * For a multi-page editor, returns its selected page when that page is an
	 * AbstractDocumentEditor. Otherwise it returns the active editor itself when that is a
	 * document editor. It returns null when there is no page, no active editor, or no match.
	 */
	AbstractDocumentEditor getDocumentEditor() {
		IWorkbenchPage	page = mSite.getPage();
		
		if (page != null){
			IEditorPart editor= page.getActiveEditor();
			
			if (editor instanceof MultiPageEditorPart) {
				Object	selectedPage = ((MultiPageEditorPart) editor).getSelectedPage();
				if (selectedPage instanceof AbstractDocumentEditor) {
	                return (AbstractDocumentEditor) selectedPage;
                }
            }
			
			if (editor instanceof AbstractDocumentEditor) {
	            return (AbstractDocumentEditor)editor;
            }
		}
		
		return null;
	}

	/**
	 * A missing memento or key means linked. Until this runs, no explorer listener is registered
	 * and editor activation is not ignored, so the view behaves as linked. The toggle is set first
	 * so it shows the applied mode.
	 */
	public void loadState(IMemento memento) {
		boolean	linkToCurrentDocument = true;
		if (memento != null) {
			Boolean	linkToCurrentDocumentMemento = memento.getBoolean(LINK_TO_CURRENT_DOCUMENT_MEMENTO_KEY);
			if (linkToCurrentDocumentMemento != null) {
    			linkToCurrentDocument = linkToCurrentDocumentMemento.booleanValue();
            }
		}
		mLinkToCurrentDocumentAction.setChecked(linkToCurrentDocument);
		setLinkToCurrentDocument(linkToCurrentDocument);
	}

	public void saveState(IMemento memento) {
		memento.putBoolean(LINK_TO_CURRENT_DOCUMENT_MEMENTO_KEY, mLinkToCurrentDocumentAction.isChecked());
	}

	/**
	 * The toolbar is grouped as save/edit, add/delete, link, refresh, and expand/collapse, with
	 * separators between the groups.
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(mSaveAction);
		manager.add(mEditAction);
		manager.add(new Separator());
		manager.add(mAddAction);
		manager.add(mDeleteAction);
		manager.add(new Separator());
		manager.add(mLinkToCurrentDocumentAction);
		manager.add(new Separator());
		manager.add(mRefreshAction);
		manager.add(new Separator());
		manager.add(mExpandAllAction);
		manager.add(mCollapseAllAction);
	}
	
	/**
	 * The two modes exclude each other. Linked mode removes the explorer listener and follows
	 * editor activation; unlinked mode adds the explorer listener and ignores editor activation.
	 * The input stays as it is until the next event of the active mode arrives.
	 */
	private void setLinkToCurrentDocument(boolean linkToCurrentDocument) {
			
		if (linkToCurrentDocument) {
			// follow editor activation instead of the project explorer selection
			ignoreEditorActivation = false;
			mSelectionService.removeSelectionListener(mSelectionListener);
		} else {
			// follow the project explorer selection instead of editor activation
			mSelectionService.addSelectionListener(mSelectionListener);
			ignoreEditorActivation = true;
		}
	}
	
	/**
	 * Maps each selected resource to its project, and the set collapses duplicates. For example,
	 * two files from the same project give a one-element set. Elements that are not resources are
	 * skipped, and a null or empty selection gives an empty set, which clears the tree.
	 */
	private Set<Object> getSelectedProjects(ISelection selection)
	{
		Set<Object> projects = new HashSet<Object>();
		if (selection == null || selection.isEmpty()) {
			return projects;
		}
	
		if (selection instanceof IStructuredSelection ssel) {
			for (Iterator<?> it = ssel.iterator(); it.hasNext();) {
				Object obj = it.next();
				if (obj instanceof IResource) {
					IProject prj = ((IResource) obj).getProject();
					projects.add(prj);
				}
			}
		}
		return projects;
	}

	public void doSave() {
			// Saves only when the provider reports dirty state. It saves the used documents the
			// provider marks dirty, plus the provider's own dirty documents. The dirty element
			// list is cleared in both cases, and the tree is refreshed so the labels drop their
			// dirty markers.
			if (getStylesProvider().isDirty()) {
				HashSet<IFile>	dirtyDocuments = getStylesProvider().getUsedDocuments(true);
				getStylesProvider().addOwnDirtyDocuments(dirtyDocuments);
		    	doSave(dirtyDocuments.toArray(new IFile[] {}));
			}
			getStylesProvider().getDirtyElements().clear();
			getStylesProvider().checkDirty();
			mTreeViewer.refresh();
	}

	public void doSave(IFile[] dirtyDocuments) {
		
		// Each file is connected to its registered document provider and saved with overwrite set
		// to true. A CoreException is logged and the loop continues with the next file.
		for (IFile dirtyDocument : dirtyDocuments) {
			FileEditorInput	fileEditorInput = new FileEditorInput(dirtyDocument);
			IDocumentProvider	documentProvider = DocumentProviderRegistry.getDefault().getDocumentProvider(fileEditorInput);
			try {
				documentProvider.connect(fileEditorInput);
				documentProvider.saveDocument(null, fileEditorInput, documentProvider.getDocument(fileEditorInput), true);
			} catch (CoreException e) {
				CommonPlugin.logError(this.getClass(), "Document save failed.");
			}
		}
	}

	private boolean isStyleTabSelected() {
		// Tab 0 is the style tab because it is created first in the constructor.
		if (mTabFolder.getSelectionIndex() == 0) {
			return true;
		}
		return false;
	}
	
	/**
     * This method causes the properties view to reset itself completely and handle its current selection like it
     * did when first opening an editor.
     * 
     */
    public void refreshProperties() {
        // Works only when the tree selection is a TreeSelection and the Properties view is open.
        // The node's parent is removed for a first selection event and restored for a second one,
        // so the view sees two different states and rebuilds its pages.
        ISelection	selection = mTreeViewer.getSelection();
    	
    	if (selection instanceof TreeSelection) {
    		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    		if (page != null) {
    			PropertySheet	view = (PropertySheet) page.findView(CommonPlugin.getPropertiesViewID());
    			if (view != null) {
    				SyntaxElementDesc	firstElement = (SyntaxElementDesc) ((TreeSelection) selection).getFirstElement();
                    
        			if (firstElement != null) {
        				SyntaxElementDesc parent = firstElement.getParent();
        				
        				firstElement.setParent(null);
        				view.selectionChanged(mSite.getPart(), new StructuredSelection(firstElement)); // clear properties view
        				firstElement.setParent(parent);
        				view.selectionChanged(mSite.getPart(), new StructuredSelection(firstElement)); // reinitialize properties view
        			}
    			}
    		}
    	}
    }
	
}
