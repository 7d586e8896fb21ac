/*
 * Builds the editing panel for a data model: a flat toolbar above a TreeViewer whose pop-up menu
 * reuses the same action objects as the buttons. Each action reads the current tree selection and
 * hands the edit to DataModelEditorUndoRedoOperations. The returned IStatus goes to
 * handleActionResult, registered IDataModelEditorCompositeListener objects are told on success,
 * and setTreeActionsAvailability then recomputes which actions and buttons are enabled. Cut, copy
 * and paste go through an SWT Clipboard using DataModelNodeHolderTransfer. Keyboard commands are
 * bound through Eclipse handler activations tied to the tree having focus: they are activated when
 * the tree gains focus and removed when it loses focus or the panel is disposed.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.actions.AbstractAction;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.composites.TreeSearchComposite;
import de.dorrevia.mtext.workbench.common.dnd.DataModelDragSourceData;
import de.dorrevia.mtext.workbench.common.dnd.DataModelNodeHolderTransfer;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionInfo;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.services.IServiceWithSources;
import org.w3c.dom.Document;

/**
 * The type parameter C is the node-instance type that getSelectedInstance casts the selection to.
 * The class also receives drop results from DataModelDND through eventOccured, and serves item
 * labels to the tree search composite.
 */
public class DataModelContentComposite<C extends DataModelNodeInstance> extends Composite
		implements IDataModelDNDResultListener, ISearchableTreeDataProvider {

	/**
	 * Command ids for the tree actions. Each one is passed to setActionDefinitionId, and
	 * activateHandlers uses it as the key under which that action's handler is activated.
	 */
	protected static final String ADD_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.add";
	protected static final String ADD_REF_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.addRef";
	protected static final String REMOVE_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.remove";
	protected static final String MOVE_DOWN_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.down";
	protected static final String MOVE_UP_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.up";
	protected static final String RENAME_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.rename";

	/**
	 * Command ids for the four collapse and expand actions. Like the ids above, they key the
	 * focus-bound handler activations.
	 */
	protected static final String COLLAPSE_ALL_SUBNODES_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.collapseAllSubnodes";
	protected static final String EXPAND_ALL_SUBNODES_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.expandAllSubnodes";
	protected static final String COLLAPSE_ALL_SIBLING_NODES_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.collapseAllSiblingNodes";
	protected static final String EXPAND_ALL_SIBLING_NODES_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.expandAllSiblingNodes";

	/**
	 * Context activated while the tree has focus. It is reached through getActiveContextId, so a
	 * subclass can supply its own context instead.
	 */
	private static final String TREE_CONTEXT_ID = "de.dorrevia.mtext.workbench.datamodeleditor.contentPage.tree.context";

	/**
	 * Command id of the action that copies only the input and output formats from the clipboard
	 * node onto the selected leaf.
	 */
	protected static final String PASTE_FORMATS_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.pasteFormats";

	/**
	 * Command id of the tree search action. deactivateHandlers skips the activation for this id,
	 * so it stays active after the tree loses focus.
	 */
	protected static final String SHOW_SEARCH_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.tree.search";

	protected static final String CLOSE_SEARCH_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.tree.closeSearch";

	/**
	 * Mutable style bit read by getTreeStyle when the tree is created. Changing it affects only
	 * trees created afterwards.
	 */
	protected static int BORDER_STYLE = SWT.BORDER;
	/**
	 * Key under which the viewer stores the holder last reported to the selection listener. A
	 * repeated post-selection event for the same holder is then not forwarded again.
	 */
	public static final String TREE_PREV_SELECTED = "PrevSelected";

	/**
	 * Holds the toolbar. disableEditing hides it and excludes it from the layout.
	 */
	public Composite mCompositeButtons;
	/**
	 * Created in createTreeComposite. Drag and drop, the cell editor and every action work against
	 * this viewer.
	 */
	public TreeViewer mTreeViewer;

	/**
	 * Created lazily by showTreeSearchComposite and set back to null by compositeSearchTreeClosed,
	 * so the next search request builds a fresh one.
	 */
	private TreeSearchComposite mTreeSearchComposite; // used by tree search
														// action

	public ToolItem mButtonAdd;
	/**
	 * Menu behind the Add drop-down arrow. It is rebuilt on each arrow click after the previous
	 * one is disposed, and disposed again in dispose.
	 */
	private MenuManager mAddDropDownMenu;
	public ToolItem mButtonRemove;
	public ToolItem mButtonMoveDown;
	public ToolItem mButtonMoveUp;
	public ToolItem mButtonExtractRef;
	public ToolItem mButtonOpenRef;
	public ToolItem mButtonRelinkRef;
	public ToolItem mButtonRename;
	public ToolItem mButtonCollapseAllSubnodes;
	public ToolItem mButtonExpandAllSubnodes;
	public ToolItem mButtonCollapseAllSiblingNodes;
	public ToolItem mButtonExpandAllSiblingNodes;
	
	public ToolItem mButtonTreeSearch;

	/**
	 * Created in createTreeActions. Most of them are shared by a toolbar button, the pop-up menu
	 * and a keyboard command, so enabling one action changes all three entry points at once.
	 */
	public AbstractAction mActionAdd;
	public AbstractAction mActionAddRef;
	public AbstractAction mActionRemove;
	/**
	 * Same DeleteAction type as mActionRemove, but bound to the workbench Delete command instead
	 * of the editor-specific remove id. setTreeActionsAvailability enables both together.
	 */
	public AbstractAction mActionRemoveGlobal;
	public AbstractAction mActionCopyGlobal;
	public AbstractAction mActionCutGlobal;
	protected AbstractAction mActionPasteGlobal;
	public AbstractAction mActionPasteFormats;
	public AbstractAction mActionRename;
	public AbstractAction mActionMoveUp;
	public AbstractAction mActionMoveDown;
	public AbstractAction mActionExtractRef;
	public AbstractAction mActionAddFromDataSource;
	public AbstractAction mActionRelinkRef;
	public AbstractAction mActionOpenRef;

	public AbstractAction mActionCollapseAllSubnodes;
	public AbstractAction mActionExpandAllSubnodes;
	public AbstractAction mActionCollapseAllSiblingNodes;
	public AbstractAction mActionExpandAllSiblingNodes;

	public AbstractAction mActionShowSearchTree;


	/**
	 * Performs every model change on behalf of the actions, drops and the cell modifier, and
	 * reports the outcome as an IStatus.
	 */
	public DataModelEditorUndoRedoOperations mOperations;
	public DataModelTreeContentProvider mDataModelTreeContentProvider;

	/**
	 * Cell modifier created in setTreeCellEditor. Its canModify flag is true only while
	 * RenameAction is starting an edit.
	 */
	public DataModelNodeCellModifier mModifier;

	/**
	 * Created in the constructor after initialize, because it needs mTreeViewer.
	 */
	public DataModelDND mDataModelDND;

	/**
	 * The fire methods iterate over a clone of this list, so a listener may add or remove
	 * listeners while being notified.
	 */
	private final ArrayList<IDataModelEditorCompositeListener> mListeners = new ArrayList<>();

	/**
	 * Set by disableEditing. Once true, drop events are ignored and handler registration,
	 * activation and deactivation do nothing.
	 */
	private boolean mDisableEditing = false;

	protected FormToolkit mFormToolkit;
	protected boolean mAllowEditMetadata;

	/**
	 * Focus-bound activations keyed by command id. The key check in activateHandlers stops a
	 * repeated focus gain from activating the same command twice.
	 */
	private final HashMap<String, IHandlerActivation> mHandlerActivations = new HashMap<>();
	/**
	 * Handlers collected by registerHandler while the actions are created. They are activated only
	 * when the tree gains focus.
	 */
	private final List<ActionHandler> mHandlers = new ArrayList<>();
	private final Map<String, AbstractAction> mGlobalActions = new HashMap<>();
	/**
	 * Handlers for the global actions. activateGlobalActions activates them without the focus
	 * expression, so they do not depend on which control has focus.
	 */
	private final List<ActionHandler> mGlobalHandlersWithoutScriptEditor = new ArrayList<>();

	/**
	 * Current context activation for the tree context. It is null whenever the context is not
	 * active.
	 */
	protected IContextActivation mContentEditorContext;

	protected IDataModelEditor mEditor;

	private IDataModelNodeSelectionListener mSelectionListener;

	/**
	 * Owned by this composite and disposed in dispose. The clipboard actions receive this same
	 * instance in createTreeActions.
	 */
	private Clipboard mClipboard;

	/**
	 * Transfer type used for every clipboard read and write in this class.
	 */
	private DataModelNodeHolderTransfer mDataModelNodeHolderTransfer = DataModelNodeHolderTransfer.getDNDInstance();
	/**
	 * Lazily created focus expression, shared by every activation that needs it.
	 */
	private Expression mTreeViewerFocusedExpression;

	/**
	 * Convenience constructor that allows metadata editing.
	 */
	public DataModelContentComposite(Composite parent, IDataModelEditor editor, FormToolkit formToolkit,
			DataModelTreeContentProvider dataModelTreeContentProvider, IDataModelNodeSelectionListener listener) {
		this(parent, editor, formToolkit, dataModelTreeContentProvider, listener, true);
	}

	/**
	 * The order of steps matters. mOperations and mClipboard must exist before initialize, because
	 * createTreeActions hands mClipboard to the clipboard actions and setTreeActionsAvailability
	 * reads the clipboard. The selection listener is stored last; the post-selection handler
	 * checks it for null.
	 */
	public DataModelContentComposite(Composite parent, IDataModelEditor editor, FormToolkit formToolkit,
			DataModelTreeContentProvider dataModelTreeContentProvider, IDataModelNodeSelectionListener listener,
			boolean allowEditMetadata) {
		super(parent, SWT.NONE);
		mAllowEditMetadata = allowEditMetadata;
		mFormToolkit = formToolkit;
		mEditor = editor;
		mOperations = new DataModelEditorUndoRedoOperations(editor);
		mDataModelTreeContentProvider = dataModelTreeContentProvider;
		mClipboard = new Clipboard(getDisplay());
		initialize();
		// Wires drag and drop to the viewer just created and passes this composite as the result
		// listener, so completed drops arrive in eventOccured.
		mDataModelDND = new DataModelDND(mTreeViewer, this, null);
		mSelectionListener = listener;
	}

	/**
	 * Buttons come first and the tree second, and creating the tree also creates the actions. The
	 * button listeners look up the action fields only when clicked, so building the buttons before
	 * the actions exist works.
	 */
	private void initialize() {
		GridLayout gridLayout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(gridLayout);
		setLayout(gridLayout);

		createButtonsComposite();

		createTreeComposite();

		mFormToolkit.adapt(this);

		// Must run after both buttons and actions exist, since it sets the enabled state on both.
		setTreeActionsAvailability();

		// The global find action is created and its handler activated right away, independent of
		// tree focus.
		createGlobalActions();

		activateGlobalActions();
	}

	/**
	 * Applies a finished drop. Accepted payloads are a DataModelDragSourceData wrapper or a bare
	 * DataModelNode; other data is ignored. Only drops onto this composite's own tree are applied.
	 * DND.DROP_MOVE becomes a move and DND.DROP_COPY a copy, and any other operation such as
	 * DND.DROP_LINK changes nothing. insertMode is forwarded unchanged to the operation.
	 */
	public void eventOccured(Tree targetTree, DataModelNode targetNode, DropTargetEvent event, int insertMode) {
		if (!mDisableEditing) {
			Object data = event.data;
			int operation = event.detail;
			IStatus status = null;
			DataModelNode dataNode = null;
			if (data instanceof DataModelDragSourceData) {
				dataNode = ((DataModelDragSourceData) data).getDataModelNode();
			} else if (data instanceof DataModelNode) {
				dataNode = (DataModelNode) data;
			}
			if (dataNode != null) {
				Tree tree = mTreeViewer.getTree();
				// A drop onto a different Tree, even with a valid node, is not applied here.
				if (targetTree.equals(tree)) {
					if (operation == DND.DROP_MOVE) {
						mOperations.doMoveNodeAction(dataNode, insertMode, targetNode, mTreeViewer);
					} else if (operation == DND.DROP_COPY) {
						mOperations.doCopyNodeAction(dataNode, insertMode, targetNode, mTreeViewer);
					}
				}
			}
			handleActionResult(status);
		}
	}

	/**
	 * Two-column grid with zeroed margins, aligned top-left and not grabbing extra space. The
	 * toolbar's items appear in creation order, and separators split them into add, edit,
	 * reference, move, collapse/expand, search and script groups.
	 */
	protected void createButtonsComposite() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		SWTUtils.resetMarginsGridLayout(gridLayout);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		mCompositeButtons = mFormToolkit.createComposite(this, SWT.NONE);
		mCompositeButtons.setLayoutData(gridData);
		mCompositeButtons.setLayout(gridLayout);

		ToolBar toolBar = new ToolBar(mCompositeButtons, SWT.FLAT);
		toolBar.setLayoutData(new GridData(GridData.FILL_BOTH));

		createButtonAdd(toolBar);
		new ToolItem(toolBar, SWT.FLAT | SWT.SEPARATOR);
		createButtonRemove(toolBar);
		createButtonRename(toolBar);

		new ToolItem(toolBar, SWT.FLAT | SWT.SEPARATOR);
		createButtonExtractRef(toolBar);
		createButtonOpenRef(toolBar);
		createButtonRelinkRef(toolBar);

		new ToolItem(toolBar, SWT.FLAT | SWT.SEPARATOR);
		createButtonMoveDown(toolBar);
		createButtonMoveUp(toolBar);

		new ToolItem(toolBar, SWT.FLAT | SWT.SEPARATOR);
		createButtonCollapseAllSubnodes(toolBar);
		createButtonExpandAllSubnodes(toolBar);
		createButtonCollapseAllSiblingNodes(toolBar);
		createButtonExpandAllSiblingNodes(toolBar);
		new ToolItem(toolBar, SWT.FLAT | SWT.SEPARATOR);
		createButtonShowSearch(toolBar);

		new ToolItem(toolBar, SWT.FLAT | SWT.SEPARATOR);
		createButtonOpenJSFile(toolBar);
	}

	/**
	 * The button runs the same action as the pop-up menu and the rename command.
	 * setTreeActionsAvailability disables the button when renaming is not allowed.
	 */
	protected void createButtonRename(ToolBar toolBar) {
		mButtonRename = new ToolItem(toolBar, SWT.FLAT);
		mButtonRename.setImage(DataMappingPlugin.getImage("icons/rename.gif"));
		mButtonRename.setToolTipText(Messages.getString("RenameNode"));
		mButtonRename.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionRename.run();
			}
		});
	}

	/**
	 * Unlike the other buttons, this one checks that the action exists and is enabled before
	 * running it.
	 */
	private void createButtonRelinkRef(ToolBar toolBar) {
		mButtonRelinkRef = new ToolItem(toolBar, SWT.FLAT);
		mButtonRelinkRef.setImage(DataMappingPlugin.getImage("icons/link_obj(3).gif"));
		mButtonRelinkRef.setToolTipText(Messages.getString("RelinkRefNode"));
		mButtonRelinkRef.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (mActionRelinkRef != null && mActionRelinkRef.isEnabled()) {
					mActionRelinkRef.run();
				}
			}
		});
	}

	/**
	 * A drop-down tool item. Clicking the arrow opens a menu of the add variants below the button;
	 * clicking the body runs the plain add and then refreshes availability.
	 */
	protected void createButtonAdd(ToolBar toolBar) {
		mButtonAdd = new ToolItem(toolBar, SWT.DROP_DOWN);
		mButtonAdd.setImage(DataMappingPlugin.getImage("icons/add.gif"));
		mButtonAdd.setToolTipText(Messages.getString("DataModelPage.ADD"));
		mButtonAdd.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.detail == SWT.ARROW) {
					Rectangle rect = mButtonAdd.getBounds();
					// Bottom-left corner of the button in toolbar coordinates. It is converted to
					// display coordinates because Menu.setLocation expects those.
					Point pt = new Point(rect.x, rect.y + rect.height);
					pt = toolBar.toDisplay(pt);
					// Dispose the previous menu manager first, so each arrow click does not leave
					// an old one behind.
					if (mAddDropDownMenu != null)
						mAddDropDownMenu.dispose();
					mAddDropDownMenu = createAddMenu();
					Menu menu = mAddDropDownMenu.createContextMenu(DataModelContentComposite.this.getShell());
					menu.setLocation(pt.x, pt.y);
					menu.setVisible(true);
				} else {
					mActionAdd.run();
					setTreeActionsAvailability();
				}
			}
		});
	}

	/**
	 * Returns a new manager each call. The drop-down and the pop-up submenu therefore get separate
	 * managers that share the same three action instances, and their enabled state follows those
	 * actions.
	 */
	protected MenuManager createAddMenu() {
		MenuManager menu = new MenuManager(Messages.getString("AddNode"),
				DataMappingPlugin.getImageDescriptor("icons/add.gif"), null);
		// Add "Add"
		menu.add(mActionAdd);
		// Add "Add ref"
		menu.add(mActionAddRef);

		menu.add(mActionAddFromDataSource);

		return menu;
	}

	/**
	 * Runs the same DeleteAction that the pop-up menu uses.
	 */
	protected void createButtonRemove(ToolBar toolBar) {
		mButtonRemove = new ToolItem(toolBar, SWT.FLAT);
		mButtonRemove.setImage(DataMappingPlugin.getImage("icons/delete.gif"));
		mButtonRemove.setToolTipText(Messages.getString("DataModelPage.REMOVE"));
		mButtonRemove.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionRemove.run();
			}
		});
	}

	/**
	 * Runs the move-down action. The button is disabled when mOperations.canMoveDown is false for
	 * the selection.
	 */
	protected void createButtonMoveDown(ToolBar toolBar) {
		mButtonMoveDown = new ToolItem(toolBar, SWT.FLAT);
		mButtonMoveDown.setImage(DataMappingPlugin.getImage("icons/down.gif"));
		mButtonMoveDown.setToolTipText(Messages.getString("DataModelPage.DOWN"));
		mButtonMoveDown.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionMoveDown.run();
			}
		});
	}

	/**
	 * Runs the move-up action. The button is disabled when mOperations.canMoveUp is false for the
	 * selection.
	 */
	protected void createButtonMoveUp(ToolBar toolBar) {
		mButtonMoveUp = new ToolItem(toolBar, SWT.FLAT);
		mButtonMoveUp.setImage(DataMappingPlugin.getImage("icons/up.gif"));
		mButtonMoveUp.setToolTipText(Messages.getString("DataModelPage.UP"));
		mButtonMoveUp.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionMoveUp.run();
			}
		});
	}

	/**
	 * Runs the extract action. It is enabled only for an owned node that has children and a
	 * parent.
	 */
	protected void createButtonExtractRef(ToolBar toolBar) {
		mButtonExtractRef = new ToolItem(toolBar, SWT.FLAT);
		mButtonExtractRef.setImage(DataMappingPlugin.getImage("icons/extract_ref.gif"));
		mButtonExtractRef.setToolTipText(Messages.getString("DataModelPage.EXTRACT_REF"));
		mButtonExtractRef.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionExtractRef.run();
			}
		});
	}

	/**
	 * Runs OpenRefAction, which calls doOpenRef, the same path a double-click on the tree takes.
	 */
	private void createButtonOpenRef(ToolBar toolBar) {
		mButtonOpenRef = new ToolItem(toolBar, SWT.FLAT);
		mButtonOpenRef.setImage(DataMappingPlugin.getImage("icons/open_ref.gif"));
		mButtonOpenRef.setToolTipText(Messages.getString("DataModelPage.OPEN_REF"));
		mButtonOpenRef.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionOpenRef.run();
			}
		});
	}

	/**
	 * Opens, or focuses, the tree search composite.
	 */
	protected void createButtonShowSearch(ToolBar toolBar) {
		mButtonTreeSearch = new ToolItem(toolBar, SWT.FLAT);
		mButtonTreeSearch.setImage(DataMappingPlugin.getImage("icons/search.gif"));
		mButtonTreeSearch.setToolTipText(Messages.getString("DataModelPage.SHOW_SEARCH_TREE"));
		mButtonTreeSearch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionShowSearchTree.run();
			}
		});
	}

	
	/**
	 * Script file button. updateOpenJSActionToolTip changes its tooltip between the open and
	 * create texts whenever a non-null input is set.
	 */
	protected void createButtonOpenJSFile(ToolBar toolBar) {
		mButtonOpenJSFile = new ToolItem(toolBar, SWT.FLAT);
		mButtonOpenJSFile.setImage(DataMappingPlugin.getImage("icons/js_file.gif"));
		mButtonOpenJSFile.setToolTipText(Messages.getString("DataModelPage.OPEN_JAVASCRIPT_FILE"));
		mButtonOpenJSFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionOpenJSFile.run();
			}
		});
	}

	/**
	 * Single selection: the actions and setTreeActionsAvailability all work on one selected node.
	 * Subclasses may override this to change the style.
	 */
	protected int getTreeStyle() {
		return SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | BORDER_STYLE | SWT.FULL_SELECTION;
	}

	
	/**
	 * Assigned in createTreeActions and createButtonOpenJSFile, both of which run from initialize.
	 */
	public AbstractAction mActionOpenJSFile;
	public ToolItem mButtonOpenJSFile;

	
	/**
	 * Hook for subclasses to activate a different context while the tree has focus.
	 */
	protected String getActiveContextId() {
		return TREE_CONTEXT_ID;
	}

	/**
	 * Fills the remaining space, with a width hint of 400 pixels. The actions must be created
	 * before the pop-up menu, because the menu adds them, and before setTreeActionsAvailability
	 * runs in initialize.
	 */
	protected void createTreeComposite() {
		GridData gridDataTree = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridDataTree.widthHint = 400;
		Tree tree = mFormToolkit.createTree(this, getTreeStyle());
		tree.setLayoutData(gridDataTree);

		// Focus decides whether the tree context and the command handlers are active. Losing focus
		// removes them, so shortcuts such as delete do not reach this tree while another control
		// has focus.
		tree.addFocusListener(new FocusListener() {

			public void focusLost(FocusEvent e) {
				deactivateTreeContext();
			}

			public void focusGained(FocusEvent e) {
				activateTreeContext();
			}
		});

		mTreeViewer = new TreeViewer(tree);
		mTreeViewer.setContentProvider(mDataModelTreeContentProvider);
		// The content provider also supplies the labels.
		mTreeViewer.setLabelProvider(mDataModelTreeContentProvider);

		// Enables item tooltips supplied by the label provider.
		ColumnViewerToolTipSupport.enableFor(mTreeViewer, ToolTip.NO_RECREATE);

		createTreeActions();

		createTreePopupMenu();

		setTreeCellEditor();

		// Uses post-selection events, which the viewer delays during keyboard navigation, so
		// listeners and availability updates are not run for every intermediate row.
		mTreeViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (mSelectionListener != null) {
					IDataModelNodeHolder currSel = getSelectedNode();
					Object prevSelected = mTreeViewer.getData(TREE_PREV_SELECTED);
					// A null selection is never forwarded. A holder equal to the one stored under
					// TREE_PREV_SELECTED is skipped, so clicking the same node twice reports it
					// once.
					if (currSel != null && !currSel.equals(prevSelected)) {
						mSelectionListener.selectionChanged(currSel);
						mTreeViewer.setData(TREE_PREV_SELECTED, currSel);
					}
				}
				// Availability and the editor's action-bar contribution are refreshed on every
				// post-selection event, including repeated ones.
				setTreeActionsAvailability();
				setEditorContribution(true);
			}
		});

		mTreeViewer.getTree().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// doOpenRef returns at once when the open-reference button is disabled, so a
				// double-click does nothing on nodes where opening is not allowed.
				doOpenRef();
			}

		});
	}

	/**
	 * Tells the editor's action bar contributor which editor is active: the editor part when the
	 * flag is true, null when it is false. The contributor is cast to EditorActionBarContributor,
	 * so a contributor of another type raises ClassCastException.
	 */
	private void setEditorContribution(boolean setEditor) {
		IEditorPart part = mEditor.getEditorPart();
		EditorActionBarContributor editorContributor = (EditorActionBarContributor) part.getEditorSite()
				.getActionBarContributor();
		if (editorContributor != null) {
			IEditorPart activeEditor = setEditor ? part : null;
			editorContributor.setActiveEditor(activeEditor);
		}
	}

	/**
	 * Builds the right-click menu from the shared actions, in the same groups as the toolbar plus
	 * cut, copy, paste and paste formats. Items take their enabled state from the actions.
	 */
	protected void createTreePopupMenu() {
		Tree tree = mTreeViewer.getTree();

		MenuManager popupMenu = new MenuManager();
		popupMenu.add(createAddMenu());
		popupMenu.add(mActionRemove);
		popupMenu.add(mActionRename);
		popupMenu.add(new Separator());
		popupMenu.add(mActionCutGlobal);
		popupMenu.add(mActionCopyGlobal);
		popupMenu.add(mActionPasteGlobal);
		popupMenu.add(mActionPasteFormats);

		popupMenu.add(new Separator());
		popupMenu.add(mActionExtractRef);
		popupMenu.add(mActionOpenRef);
		popupMenu.add(mActionRelinkRef);

		popupMenu.add(new Separator());
		popupMenu.add(mActionMoveUp);
		popupMenu.add(mActionMoveDown);

		popupMenu.add(new Separator());
		popupMenu.add(mActionCollapseAllSubnodes);
		popupMenu.add(mActionExpandAllSubnodes);
		popupMenu.add(mActionCollapseAllSiblingNodes);
		popupMenu.add(mActionExpandAllSiblingNodes);
		
		popupMenu.add(new Separator());
		popupMenu.add(mActionOpenJSFile);

		Menu menu = popupMenu.createContextMenu(tree);
		tree.setMenu(menu);
		// The menu manager is disposed together with the tree, releasing the managers created by
		// createAddMenu for the submenu.
		tree.addDisposeListener(e -> popupMenu.dispose());
	}

	/**
	 * Only ERROR severity is reported. Null, OK, CANCEL, INFO and WARNING statuses pass silently,
	 * which is why actions use Status.CANCEL_STATUS for "nothing to do". When the status carries
	 * an exception, it is logged and the dialog shows the exception's localized message; otherwise
	 * the dialog shows the status message.
	 */
	public void handleActionResult(IStatus status) {
		if (status != null && status.matches(IStatus.ERROR)) {
			if (status.getException() != null) {
				DataMappingPlugin.logError(getClass(), status.getMessage(), status.getException());
			}
			CommonPlugin.errorMessage(getClass(), Messages.getString("Metadata.ERROR_TITLE"),
					status.getException() != null ? status.getException().getLocalizedMessage() : status.getMessage());
		}
	}

	/**
	 * Starts inline editing of the selected node's name in column 0. The modifier is switched on
	 * only around editElement, so the viewer's canModify check allows an edit only when the editor
	 * is opened through this action, not by a plain click.
	 */
	public class RenameAction extends AbstractAction {
		public RenameAction() {
			super();
		}

		public RenameAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			mModifier.setModifiable(true);
			IDataModelNodeHolder selected = getSelectedNode();
			mTreeViewer.editElement(selected, 0);
			mModifier.setModifiable(false);
		}
	}

	/**
	 * Removes the selected node through the operations. A node whose parent is the DOM Document,
	 * meaning the top element, is left untouched. Listeners hear nodeRemoved only when the status
	 * is OK, and availability is recomputed afterwards.
	 */
	public class DeleteAction extends AbstractAction {

		public DeleteAction(String text) {
			super(text);
		}

		public DeleteAction() {
			super();
		}

		@Override
		public void run() {
			IStatus status = null;
			DataModelNode selectedNode = getSelectionNode();
			if (selectedNode.getParentNode() instanceof Document) {
				// It is not allowed to remove the document node itself
				return;
			}
			status = mOperations.doRemoveNodeAction(selectedNode, mTreeViewer);
			if (status.getSeverity() == IStatus.OK) {
				fireNodeRemoved(selectedNode);
			}
			handleActionResult(status);
			setTreeActionsAvailability();
		}
	}

	/**
	 * Puts a copy of the selection on the clipboard, choosing how to copy by the holder's type. A
	 * plain DataModelNode gets a deep copy, except the top element, which is refused. A
	 * DataModelNodeInstance is copied through mOperations.copyNodeInstance. Any other holder
	 * yields CANCEL_STATUS, which shows nothing.
	 */
	public class CopyAction extends AbstractAction {
		/**
		 * Shadows the outer clipboard field. createTreeActions passes the composite's own
		 * clipboard, so both refer to the same object there.
		 */
		private Clipboard mClipboard;

		public CopyAction(Clipboard clipboard, String text) {
			super(text);
			mClipboard = clipboard;
		}

		public CopyAction(Clipboard clipboard) {
			mClipboard = clipboard;
		}

		@Override
		public void run() {
			IDataModelNodeHolder dataModelNodeHolder = getSelectedNode();
			if (dataModelNodeHolder instanceof DataModelNode) {
				DataModelNode selectedNode = getSelectionNode();
				if (selectedNode.getParentNode() instanceof Document) {
					// It is not allowed to copy the document node itself
					return;
				}
				// Copying at copy time means that later edits to the tree do not change the object
				// handed to the clipboard.
				DataModelNode deepCopy = selectedNode.copy(true);
				mClipboard.setContents(new Object[] { deepCopy }, new Transfer[] { mDataModelNodeHolderTransfer });
				handleActionResult(Status.OK_STATUS);
				setTreeActionsAvailability();
			} else if (dataModelNodeHolder instanceof DataModelNodeInstance) {
				DataModelNodeInstance dataModelNodeInstance = (DataModelNodeInstance) dataModelNodeHolder;
				DataModelNodeInstance newDataModelNodeInstance = mOperations.copyNodeInstance(dataModelNodeInstance,
						null);
				DataModelNodeHolderTransfer dataModelNodeHolderTransfer = getDataModelNodeHolderTransfer();
				mClipboard.setContents(new Object[] { newDataModelNodeInstance },
						new Transfer[] { dataModelNodeHolderTransfer });
				handleActionResult(Status.OK_STATUS);
				setTreeActionsAvailability();
			} else {
				handleActionResult(Status.CANCEL_STATUS);
			}
		}
	}

	/**
	 * Pastes clipboard content below or next to the selection. isEnabled also requires that the
	 * clipboard currently has data readable through the node-holder transfer, on top of the
	 * enabled flag set by setTreeActionsAvailability.
	 */
	public class PasteAction extends AbstractAction {
		private Clipboard mClipboard;

		public PasteAction(Clipboard clipboard, String text) {
			super(text);
			mClipboard = clipboard;
		}

		public PasteAction(Clipboard clipboard) {
			mClipboard = clipboard;
		}

		@Override
		public boolean isEnabled() {
			boolean result = false;
			if (super.isEnabled()) {
				// getContents returns null when the clipboard has no data of this transfer type,
				// which disables the action.
				Object contents = mClipboard.getContents(mDataModelNodeHolderTransfer);
				result = contents != null;
			}
			return result;
		}

		@Override
		public void run() {
			Object contents = mClipboard.getContents(mDataModelNodeHolderTransfer);
			if (contents instanceof DataModelNode) {
				DataModelNode copyNode = (DataModelNode) contents;
				IDataModelNodeHolder selectedDataModelNodeHolder = getSelectedNode();
				DataModelNode selectedNode = (DataModelNode) selectedDataModelNodeHolder;

				// Picks the insert mode the drop path uses. When the copied node and the selected
				// node share a name, the copy is inserted after the selection; otherwise
				// DND.FEEDBACK_SELECT targets the selected node itself. For example, pasting
				// "address" while "address" is selected adds a sibling after it, while selecting
				// "person" pastes into "person".
				int dndFeedback = copyNode.getName().equals(selectedNode.getName()) ? DND.FEEDBACK_INSERT_AFTER
						: DND.FEEDBACK_SELECT;
				DataModelNode createdNode = mOperations.doCopyNodeAction(copyNode, dndFeedback, selectedNode,
						mTreeViewer);
				if (createdNode != null) {
					fireNodeAdded(createdNode);
				}
			} else if (contents instanceof DataModelNodeInstance) {
				// Copies again at paste time, so pasting the same clipboard content twice produces
				// two separate instances.
				DataModelNodeInstance nodeInstance = (DataModelNodeInstance) contents;
				DataModelNodeInstance parentNodeInstance = getSelectedInstance();
				DataModelNodeInstance createdNodeInstance = mOperations.copyNodeInstance(nodeInstance, null);

				DataModelNode parentNode = parentNodeInstance.getNode();
				DataModelNode createdNode = createdNodeInstance.getNode();

				// The node's name is captured before renaming, so the check below can tell whether
				// the instance name simply mirrored it.
				String createdNodeName = createdNode.getName();
				// Check if name exists and add index to name if necessary.
				String newName = mOperations.checkNodeName(parentNode, createdNode.getName());

				if (contents instanceof MetadataNodeInstance) {
					// The node is a meta data node.
					newName = DataModelNodeNameMatcher.toDataModelNodeName(newName);
				}
				// The node gets the checked name. For a metadata instance it is first converted by
				// DataModelNodeNameMatcher.
				createdNode.setName(newName);
				// Example: node and instance are both named item and the parent already has an
				// item; both are renamed to the name returned by checkNodeName. If the instance
				// had its own name, only the node is renamed.
				if (createdNodeInstance.getName().equals(createdNodeName)) {
					// set name only if it did not change
					createdNodeInstance.setName(newName);
				}
				IStatus status = mOperations.doAddNodeInstanceAction(createdNodeInstance, parentNodeInstance,
						mTreeViewer);
				if (status.getSeverity() == IStatus.OK) {
					fireNodeAdded(createdNodeInstance);
				}
				handleActionResult(status);
				setTreeActionsAvailability();
			} else {
				handleActionResult(Status.CANCEL_STATUS);
			}
		}
	}

	/**
	 * Copies only the input and output format properties from the clipboard node onto the selected
	 * node, working on the underlying DataModelNode for both plain nodes and instances.
	 * setTreeActionsAvailability enables it only when both are leaves of the same data type.
	 */
	public class PasteFormatsAction extends AbstractAction {
		private Clipboard mClipboard;

		public PasteFormatsAction(Clipboard clipboard, String text) {
			super(text);
			mClipboard = clipboard;
		}

		public PasteFormatsAction(Clipboard clipboard) {
			mClipboard = clipboard;
		}

		@Override
		public void run() {
			IStatus status = null;
			Object clipboardContents = mClipboard.getContents(mDataModelNodeHolderTransfer);
			DataModelNode clipNode = null;
			DataModelNode selectedNode = null;
			if (clipboardContents instanceof DataModelNode) {
				clipNode = (DataModelNode) clipboardContents;
				IDataModelNodeHolder selectedDataModelNodeHolder = getSelectedNode();
				selectedNode = (DataModelNode) selectedDataModelNodeHolder;
			} else if (clipboardContents instanceof DataModelNodeInstance) {
				DataModelNodeInstance clipNodeInstance = ((DataModelNodeInstance) clipboardContents);
				DataModelNodeInstance selectedNodeInstance = getSelectedInstance();
				clipNode = clipNodeInstance.getNode();
				selectedNode = selectedNodeInstance.getNode();
			}
			if (clipNode != null) {
				// The two option flags are OR-ed so one call copies both format properties.
				// Listeners get nodePropertiesChanged only when the status is OK.
				status = mOperations.doCopyNodePropertiesAction(clipNode, selectedNode,
						DataModelNode.OPTION_PROPERTY_INPUT_FORMAT | DataModelNode.OPTION_PROPERTY_OUTPUT_FORMAT,
						mTreeViewer);
				if (status.getSeverity() == IStatus.OK) {
					fireNodePropertiesChanged(selectedNode);
				}
				handleActionResult(status);
				setTreeActionsAvailability();
			} else {
				handleActionResult(Status.CANCEL_STATUS);
			}
		}
	}

	/**
	 * Runs a copy and then a delete on the current selection, so the node is on the clipboard
	 * before it is removed. It builds its own Copy and Delete instances, which refuse the top
	 * element in the same way. setTreeActionsAvailability enables cut only when both copy and
	 * remove are allowed.
	 */
	public class CutAction extends AbstractAction {
		private CopyAction mCopyAction;
		private DeleteAction mDeleteAction;

		public CutAction(Clipboard clipboard, String text) {
			super(text);
			mCopyAction = new CopyAction(clipboard, text);
			mDeleteAction = new DeleteAction(text);
		}

		public CutAction(Clipboard clipboard) {
			mCopyAction = new CopyAction(clipboard);
			mDeleteAction = new DeleteAction();
		}

		@Override
		public void run() {
			mCopyAction.run();
			mDeleteAction.run();
			setTreeActionsAvailability();
		}
	}

	/**
	 * Refreshes the tree only while it has keyboard focus; otherwise the run does nothing.
	 */
	private class RefreshAction extends Action {

		@Override
		public void run() {
			TreeViewer actViewer = getActiveViewer();
			if (actViewer != null) {
				actViewer.refresh();
			}
		}
	}

	/**
	 * Creates the actions for the tree section.
	 */
	protected void createTreeActions() {
		// Each action that gets a definition id is handed to registerHandler and later activated
		// on focus. Extract, open reference, add from data source and relink get no id and no
		// handler, so they are reached only from the toolbar and the menus.
		mActionAdd = new AddAction(Messages.getString("AddNode"));
		mActionAdd.setActionDefinitionId(ADD_ACTION_DEFINITION_ID);
		mActionAdd.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/add.gif"));
		registerHandler(mActionAdd.getActionHandler());

		mActionAddRef = new AddRefAction(Messages.getString("AddRefNode"));
		mActionAddRef.setActionDefinitionId(ADD_REF_ACTION_DEFINITION_ID);
		mActionAddRef.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/add_ref.gif"));
		registerHandler(mActionAddRef.getActionHandler());

		mActionRemove = new DeleteAction(Messages.getString("DeleteNode"));
		mActionRemove.setActionDefinitionId(REMOVE_ACTION_DEFINITION_ID);
		mActionRemove.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/delete.gif"));
		registerHandler(mActionRemove.getActionHandler());

		// Second delete action, bound to the workbench Delete command so the standard delete key
		// binding removes the selected node while the tree has focus.
		mActionRemoveGlobal = new DeleteAction(Messages.getString("DeleteNode"));
		mActionRemoveGlobal.setActionDefinitionId(ActionFactory.DELETE.getCommandId());
		mActionRemoveGlobal.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/delete.gif"));
		registerHandler(mActionRemoveGlobal.getActionHandler());

		// The workbench cut, copy and paste actions are created only to borrow their labels and
		// icons. The commands themselves run this class's clipboard actions.
		IWorkbenchWindow window = EclipseUtils.getActiveWorkbenchWindow();
		ActionFactory.IWorkbenchAction workbenchActionCUT = ActionFactory.CUT.create(window);
		mActionCutGlobal = new CutAction(mClipboard, workbenchActionCUT.getText());
		mActionCutGlobal.setActionDefinitionId(ActionFactory.CUT.getCommandId());
		mActionCutGlobal.setImageDescriptor(workbenchActionCUT.getImageDescriptor());
		mActionCutGlobal.setDisabledImageDescriptor(workbenchActionCUT.getDisabledImageDescriptor());
		registerHandler(mActionCutGlobal.getActionHandler());

		ActionFactory.IWorkbenchAction workbenchActionCOPY = ActionFactory.COPY.create(window);
		mActionCopyGlobal = new CopyAction(mClipboard, workbenchActionCOPY.getText());
		mActionCopyGlobal.setActionDefinitionId(ActionFactory.COPY.getCommandId());
		mActionCopyGlobal.setImageDescriptor(workbenchActionCOPY.getImageDescriptor());
		mActionCopyGlobal.setDisabledImageDescriptor(workbenchActionCOPY.getDisabledImageDescriptor());
		registerHandler(mActionCopyGlobal.getActionHandler());

		ActionFactory.IWorkbenchAction workbenchActionPASTE = ActionFactory.PASTE.create(window);
		mActionPasteGlobal = new PasteAction(mClipboard, workbenchActionPASTE.getText());
		mActionPasteGlobal.setActionDefinitionId(ActionFactory.PASTE.getCommandId());
		mActionPasteGlobal.setImageDescriptor(workbenchActionPASTE.getImageDescriptor());
		mActionPasteGlobal.setDisabledImageDescriptor(workbenchActionPASTE.getDisabledImageDescriptor());
		registerHandler(mActionPasteGlobal.getActionHandler());

		// Paste formats has a command id but no image.
		mActionPasteFormats = new PasteFormatsAction(mClipboard, Messages.getString("PasteFormats"));
		mActionPasteFormats.setActionDefinitionId(PASTE_FORMATS_ACTION_DEFINITION_ID);
		registerHandler(mActionPasteFormats.getActionHandler());

		mActionMoveUp = new MoveUpAction(Messages.getString("MoveNodeUp"));
		mActionMoveUp.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/up.gif"));
		mActionMoveUp.setActionDefinitionId(MOVE_UP_ACTION_DEFINITION_ID);
		registerHandler(mActionMoveUp.getActionHandler());

		mActionMoveDown = new MoveDownAction(Messages.getString("MoveNodeDown"));
		mActionMoveDown.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/down.gif"));
		mActionMoveDown.setActionDefinitionId(MOVE_DOWN_ACTION_DEFINITION_ID);
		registerHandler(mActionMoveDown.getActionHandler());

		mActionRename = new RenameAction(Messages.getString("RenameNode"));
		mActionRename.setActionDefinitionId(RENAME_ACTION_DEFINITION_ID);
		mActionRename.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/rename.gif"));
		registerHandler(mActionRename.getActionHandler());

		mActionExtractRef = new ExtractRefAction(Messages.getString("ExtractRef"));
		mActionExtractRef.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/extract_ref.gif"));

		mActionOpenRef = new OpenRefAction(Messages.getString("DataModelPage.OPEN_REF"));
		mActionOpenRef.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/open_ref.gif"));

		mActionAddFromDataSource = new AddFromDataSourceAction(Messages.getString("DataModelPage.ADD_FROM_DATA_SOURCE"));
		mActionAddFromDataSource.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/add_to_buildpath.gif"));

		mActionRelinkRef = new RelinkRefAction(Messages.getString("RelinkRefNode"));
		mActionRelinkRef.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/link_obj(3).gif"));

		mActionCollapseAllSubnodes = new CollapseAllSubnodesAction(
				Messages.getString("DataModelPage.COLLAPSE_ALL_SUBNODES"));
		mActionCollapseAllSubnodes.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/expanded.gif"));
		mActionCollapseAllSubnodes.setActionDefinitionId(COLLAPSE_ALL_SUBNODES_ACTION_DEFINITION_ID);
		registerHandler(mActionCollapseAllSubnodes.getActionHandler());

		mActionExpandAllSubnodes = new ExpandAllSubnodesAction(Messages.getString("DataModelPage.EXPAND_ALL_SUBNODES"));
		mActionExpandAllSubnodes.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/collapsed.gif"));
		mActionExpandAllSubnodes.setActionDefinitionId(EXPAND_ALL_SUBNODES_ACTION_DEFINITION_ID);
		registerHandler(mActionExpandAllSubnodes.getActionHandler());

		mActionCollapseAllSiblingNodes = new CollapseAllSiblingNodesAction(
				Messages.getString("DataModelPage.COLLAPSE_ALL_SIBLING_NODES"));
		mActionCollapseAllSiblingNodes.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/collapse_all.gif"));
		mActionCollapseAllSiblingNodes.setActionDefinitionId(COLLAPSE_ALL_SIBLING_NODES_ACTION_DEFINITION_ID);
		registerHandler(mActionCollapseAllSiblingNodes.getActionHandler());

		mActionExpandAllSiblingNodes = new ExpandAllSiblingNodesAction(
				Messages.getString("DataModelPage.EXPAND_ALL_SIBLING_NODES"));
		mActionExpandAllSiblingNodes.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/expand_all.gif"));
		mActionExpandAllSiblingNodes.setActionDefinitionId(EXPAND_ALL_SIBLING_NODES_ACTION_DEFINITION_ID);
		registerHandler(mActionExpandAllSiblingNodes.getActionHandler());

		// create action for search
		mActionShowSearchTree = new ShowTreeSearchAction(Messages.getString("DataModelPage.SHOW_SEARCH_TREE"));
		mActionShowSearchTree.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/search.gif"));
		mActionShowSearchTree.setActionDefinitionId(SHOW_SEARCH_ACTION_DEFINITION_ID);
		registerHandler(mActionShowSearchTree.getActionHandler());
		
		// The script action gets no definition id and no registered handler. Its label comes from
		// its constructor.
		mActionOpenJSFile = new OpenJavascriptFileAction();
		mActionOpenJSFile.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/js_file.gif"));
	}

	/**
	 * Returns the viewer only while its tree is the focus control, otherwise null.
	 */
	private TreeViewer getActiveViewer() {
		if (mTreeViewer.getControl().isFocusControl()) {
			return mTreeViewer;
		}
		return null;
	}

	/**
	 * One text cell editor for the single column. The "name" column property ties it to the
	 * modifier.
	 */
	protected void setTreeCellEditor() {
		CellEditor[] cellEditors = new CellEditor[1];
		cellEditors[0] = new TextCellEditor(mTreeViewer.getTree(), SWT.BORDER);
		mTreeViewer.setCellEditors(cellEditors);
		mModifier = new DataModelNodeCellModifier() {
			private boolean canModify = false;

			@Override
			public void setModifiable(boolean modifiable) {
				canModify = modifiable;
			}

			@Override
			public boolean canModify(Object element, String property) {
				return canModify;
			}

			@Override
			public Object getValue(Object element, String property) {
				// The editor starts from the node's raw name, not the label the tree shows.
				if (element instanceof IDataModelNodeHolder) {
					return ((IDataModelNodeHolder) element).getNode().getName();
				}
				return element.toString();
			}

			@Override
			public void modify(Object element, String property, Object value) {
				// The viewer passes the TreeItem rather than the model element, so the holder is
				// read from the item's data. The rename goes through the operations; listeners
				// hear nodeRenamed only on OK, and a rejected name shows the error dialog.
				IDataModelNodeHolder node = (IDataModelNodeHolder) ((TreeItem) element).getData();
				IStatus status = mOperations.doRenameNodeAction(node, (String) value, mTreeViewer);
				if (status.getSeverity() == IStatus.OK) {
					fireNodeRenamed(node.getNode());
				}
				handleActionResult(status);
			}
		};
		mTreeViewer.setCellModifier(mModifier);
		mTreeViewer.setColumnProperties(new String[] { "name" });
	}

	/**
	 * Recomputes every action and button from the input, the selected node and the clipboard. With
	 * no input or no selection, all computed flags stay false. Add-style actions need the
	 * selection's own isOwnedRootTree, while remove and rename look at the parent's flag. The top
	 * node counts its parent as owned, but isNotRoot keeps remove, rename and cut off for it.
	 */
	protected void setTreeActionsAvailability() {
		IDataModelNodeHolder input = getInput();
		boolean enabledMoveDown = false;
		boolean enabledMoveUp = false;
		boolean enabledRemove = false;
		boolean enabledAdd = false;
		boolean enabledAddRef = false;
		boolean enabledExtractSubtree = false;
		boolean enabledOpenRef = false;
		boolean enabledRename = false;
		boolean enabledAddFromSourceData = false;
		boolean enabledRelinkRef = false;

		boolean enabledCopy = false;
		boolean enabledCut = false;
		boolean enabledPaste = false;
		boolean enabledPasteFormats = false;

		boolean enabledCollapseExpandSiblingNodes = false;

		if (input != null) {
			DataModelNode selectionNode = getSelectionNode();
			if (selectionNode != null) {
				DataModelNode parent = selectionNode.getParentNode();
				boolean ownedRootTree = selectionNode.isOwnedRootTree();
				boolean parentOwnedRootTree;
				if (parent != null) {
					parentOwnedRootTree = parent.isOwnedRootTree();
				} else {
					parentOwnedRootTree = true;
				}
				boolean isNotRoot = parent != null;
				// Despite the name, this is true for any node without children. With it set,
				// extract is off, so a childless node cannot be extracted to a reference.
				boolean isList = selectionNode.getChildLength() == 0;

				enabledMoveDown = mOperations.canMoveDown(selectionNode);
				enabledMoveUp = mOperations.canMoveUp(selectionNode);
				enabledAdd = ownedRootTree;
				enabledAddRef = ownedRootTree;
				enabledRemove = isNotRoot && parentOwnedRootTree;
				enabledExtractSubtree = ownedRootTree && !isList && parent != null;
				enabledRename = isNotRoot && parentOwnedRootTree;
				// only if not currently in datamodel editor
				enabledOpenRef = (!ownedRootTree) || (!(mEditor instanceof DataModelEditor));
				// TODO allow from data source in meta nodes as well
				enabledAddFromSourceData = ownedRootTree;
				// Relink is offered only on reference nodes whose parent is owned.
				enabledRelinkRef = parentOwnedRootTree && selectionNode.isReference();
				enabledCopy = true;
				// Copy is allowed for any selection, but cut also needs remove, so the top node
				// can be copied and not cut.
				enabledCut = enabledCopy && enabledRemove;
				Object clipboardContents = mClipboard.getContents(mDataModelNodeHolderTransfer);
				boolean isClipContensDataModelNode = (clipboardContents instanceof DataModelNode)
						|| (clipboardContents instanceof DataModelNodeInstance);
				// Paste needs an add-capable selection and a node or node instance on the
				// clipboard.
				enabledPaste = enabledAdd && isClipContensDataModelNode;

				// enable format actions only if the current node is a leaf node
				// and the content of the clipboard (if it exists) is a leaf
				// node too
				if (enabledCopy && isClipContensDataModelNode && selectionNode.isLeaf()) {
					DataModelNode.DataModelNodeDataType curNodeDataType = selectionNode.getDataType();
					DataModelNode clipDataModelNode = null;
					if (clipboardContents instanceof DataModelNode) {
						clipDataModelNode = (DataModelNode) clipboardContents;
					} else if (clipboardContents instanceof DataModelNodeInstance) {
						DataModelNodeInstance clipDataModelNodeInstance = ((DataModelNodeInstance) clipboardContents);
						clipDataModelNode = clipDataModelNodeInstance.getNode();
					}
					DataModelNode.DataModelNodeDataType clipDataType = null;
					// A clipboard node that has children leaves clipDataType null, so equals
					// fails. Example: a selected string leaf with a string leaf on the clipboard
					// enables paste formats; with a parent node on the clipboard it stays
					// disabled.
					if (clipDataModelNode != null && clipDataModelNode.getChildLength() == 0) {
						clipDataType = clipDataModelNode.getDataType();
					}
					enabledPasteFormats = clipDataModelNode != null && curNodeDataType.equals(clipDataType);
				} else {
					enabledPasteFormats = false;
				}

				// Sibling collapse and expand need a parent whose children are the siblings.
				enabledCollapseExpandSiblingNodes = isNotRoot;
			}
		}

		// Some actions have no button here, such as add ref, add from data source, copy, cut,
		// paste and paste formats. The sibling buttons and both subnode actions and buttons are
		// not touched by this method.
		mActionMoveDown.setEnabled(enabledMoveDown);
		mButtonMoveDown.setEnabled(enabledMoveDown);
		mActionMoveUp.setEnabled(enabledMoveUp);
		mButtonMoveUp.setEnabled(enabledMoveUp);

		mActionRemove.setEnabled(enabledRemove);
		mActionRemoveGlobal.setEnabled(enabledRemove);

		mButtonRemove.setEnabled(enabledRemove);
		mActionAdd.setEnabled(enabledAdd);
		mButtonAdd.setEnabled(enabledAdd);

		mActionAddRef.setEnabled(enabledAddRef);

		mActionExtractRef.setEnabled(enabledExtractSubtree);
		mButtonExtractRef.setEnabled(enabledExtractSubtree);

		mActionRename.setEnabled(enabledRename);
		mButtonRename.setEnabled(enabledRename);

		mActionRelinkRef.setEnabled(enabledRelinkRef);
		mButtonRelinkRef.setEnabled(enabledRelinkRef);

		mActionOpenRef.setEnabled(enabledOpenRef);
		mButtonOpenRef.setEnabled(enabledOpenRef);

		mActionAddFromDataSource.setEnabled(enabledAddFromSourceData);

		mActionCopyGlobal.setEnabled(enabledCopy);
		mActionCutGlobal.setEnabled(enabledCut);
		mActionPasteGlobal.setEnabled(enabledPaste);
		mActionPasteFormats.setEnabled(enabledPasteFormats);

		mActionCollapseAllSiblingNodes.setEnabled(enabledCollapseExpandSiblingNodes);
		mActionExpandAllSiblingNodes.setEnabled(enabledCollapseExpandSiblingNodes);
	}

	/**
	 * Opens the data model file behind the selection. It walks up from the selected node to the
	 * nearest node that is a reference. If none is found, it takes the top node's own resource
	 * name. The name is resolved to a workspace file, the file is opened, and in a DataModelEditor
	 * the same node is selected by its path relative to the node found. Example: selecting c under
	 * reference b under top a opens b's file and selects c there.
	 */
	private void doOpenRef() {
		if (mButtonOpenRef == null || !mButtonOpenRef.getEnabled()) {
			return;
		}
		DataModelNode selectedNode = getSelectionNode();
		DataModelNode refNode = selectedNode;
		// Stops at the first reference, or at the top node when nothing above is a reference.
		while (!refNode.isReference() && refNode.getParentNode() != null) {
			refNode = refNode.getParentNode();
		}
		boolean reference = refNode.isReference();
		String refFile = null;
		if (reference) {
			refFile = refNode.getRefFile();
		} else if (refNode.getParentNode() == null) {
			refFile = refNode.getResourceName();
		}
		if (refFile != null) {
			IPath refFilePath = PathUtil.fromDocumentName(refFile, ResourceType.DATA_MODEL);
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IResource member = root.findMember(refFilePath);
			// A missing or non-file member ends the method silently.
			if (member != null && member instanceof IFile) {
				IFile file = (IFile) member;
				if (file.exists()) {
					try {
						IEditorPart editor = EclipseUtils.openEditor(file);
						if (editor instanceof DataModelEditor) {
							String nodePath = selectedNode.getPath(refNode);
							((DataModelEditor) editor).selectNode(nodePath, false);
						}
					} catch (PartInitException ex) {
						// A failure to open the editor is rethrown unchecked to the caller.
						throw new RuntimeException(ex);
					}
				}
			}
		}

	}

	/**
	 * The selected element cast to a holder; it may be null, which callers such as
	 * getSelectionNode check.
	 */
	protected IDataModelNodeHolder getSelectedNode() {
		IDataModelNodeHolder selectedNode = (IDataModelNodeHolder) SWTUtils.getSelectionNode(mTreeViewer);
		return selectedNode;
	}

	/**
	 * Returns null when the selection is a plain DataModelNode. The cast to C is unchecked, so a
	 * mismatched instance type surfaces only where the caller uses it.
	 */
	@SuppressWarnings("unchecked")
	protected C getSelectedInstance() {
		IDataModelNodeHolder selectedNode = getSelectedNode();
		if (selectedNode instanceof DataModelNodeInstance) {
			return (C) selectedNode;
		}
		return null;
	}

	/**
	 * Unwraps the DataModelInput set by setInput. Returns null when the viewer has no input.
	 */
	public IDataModelNodeHolder getInput() {
		DataModelInput input = (DataModelInput) mTreeViewer.getInput();
		if (input != null) {
			return input.getDataModel();
		}
		return null;
	}

	/**
	 * Runs synchronously on the display thread, so it can be called from other threads and returns
	 * only after the tree is updated. Null clears the tree. In both cases the first three levels
	 * are expanded and availability is recomputed; the script tooltip is updated only for a
	 * non-null model.
	 */
	public void setInput(final IDataModelNodeHolder dataModel) {
		EclipseUtils.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				if (dataModel != null) {
					mTreeViewer.setInput(new DataModelInput(dataModel));
					updateOpenJSActionToolTip();
				} else {
					mTreeViewer.setInput(null);
				}
				mTreeViewer.expandToLevel(3);
				setTreeActionsAvailability();
			}
		});
	}
	
	/**
	 * Shows the open text when the editor is a DataModelEditor that reports a script resource, and
	 * the create text in every other case.
	 */
	private void updateOpenJSActionToolTip() {
		if (mButtonOpenJSFile != null) {
			String text = mEditor instanceof DataModelEditor 
					&& ((DataModelEditor) mEditor).isJavaScriptResourcePresent() ? Messages.getString("DataModelPage.OPEN_JAVASCRIPT_FILE")
					: Messages.getString("DataModelPage.CREATE_JAVASCRIPT_FILE");
			mButtonOpenJSFile.setToolTipText(text);
		}
	}

	/**
	 * Listeners receive delayed post-selection events, like the internal handler.
	 */
	public void addTreeSelectionListener(ISelectionChangedListener listener) {
		mTreeViewer.addPostSelectionChangedListener(listener);
	}

	public void removeTreeSelectionListener(ISelectionChangedListener listener) {
		mTreeViewer.removePostSelectionChangedListener(listener);
	}

	/**
	 * These factories return fresh, unregistered actions that act on this composite's current
	 * selection.
	 */
	public IAction createDeleteNodeAction() {
		return new DeleteAction();
	}

	public IAction createRenameNodeAction() {
		return new RenameAction();
	}

	public IAction createRefreshAction() {
		return new RefreshAction();
	}

	public DataModelDND getDataModelDND() {
		return mDataModelDND;
	}

	public TreeViewer getTreeViewer() {
		return mTreeViewer;
	}

	public void addTreeFocusListener(FocusListener listener) {
		mTreeViewer.getTree().addFocusListener(listener);
	}

	/**
	 * Backed by an ArrayList, so adding the same listener twice makes it notified twice.
	 */
	public void addDataModelEditorCompositeListener(IDataModelEditorCompositeListener listener) {
		mListeners.add(listener);
	}

	public void removeDataModelEditorCompositeListener(IDataModelEditorCompositeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Each fire method iterates a clone, so listeners that unregister during notification do not
	 * disturb the loop.
	 */
	private void fireNodeRemoved(DataModelNode node) {
		List list = (List) mListeners.clone();
		Iterator<IDataModelEditorCompositeListener> iterator = list.iterator();
		while (iterator.hasNext()) {
			IDataModelEditorCompositeListener l = (IDataModelEditorCompositeListener) iterator.next();
			l.nodeRemoved(node);
		}
	}

	private void fireNodeRenamed(DataModelNode node) {
		List list = (List) mListeners.clone();
		Iterator<IDataModelEditorCompositeListener> iterator = list.iterator();
		while (iterator.hasNext()) {
			IDataModelEditorCompositeListener l = (IDataModelEditorCompositeListener) iterator.next();
			l.nodeRenamed(node);
		}
	}

	private void fireNodeAdded(IDataModelNodeHolder node) {
		List list = (List) mListeners.clone();
		Iterator<IDataModelEditorCompositeListener> iterator = list.iterator();
		while (iterator.hasNext()) {
			IDataModelEditorCompositeListener l = (IDataModelEditorCompositeListener) iterator.next();
			l.nodeAdded(node);
		}
	}

	private void fireNodePropertiesChanged(DataModelNode node) {
		List list = (List) mListeners.clone();
		Iterator<IDataModelEditorCompositeListener> iterator = list.iterator();
		while (iterator.hasNext()) {
			IDataModelEditorCompositeListener l = (IDataModelEditorCompositeListener) iterator.next();
			l.nodePropertiesChanged(node);
		}
	}

	/**
	 * Hides the toolbar and sets exclude so the layout gives its space to the tree, removes the
	 * pop-up menu, and raises the flag. From then on drops are ignored and focus changes no longer
	 * activate command handlers.
	 */
	public void disableEditing() {
		mCompositeButtons.setVisible(false);
		GridData buttonsLayoutData = (GridData) mCompositeButtons.getLayoutData();
		buttonsLayoutData.exclude = true;
		mTreeViewer.getTree().setMenu(null);
		mDisableEditing = true;
	}

	public void setSelection(IDataModelNodeHolder node) {
		setSelection(node, mTreeViewer);
	}

	/**
	 * Resolves a path with '/' separators from the input's top node and selects the match. The
	 * third argument is the same flag that selectNode receives as includesRoot.
	 */
	public void setSelection(String path) {
		DataModelInput input = (DataModelInput) mTreeViewer.getInput();
		if (input != null) {
			DataModelNode root = input.getDataModel().getNode();
			if (root != null) {
				setSelection(root.findChildNode(path, Character.toString('/'), true));
			}
		}
	}

	private void setSelection(IDataModelNodeHolder node, TreeViewer viewer) {
		SWTUtils.setSelectionNode(node, viewer);
	}

	/**
	 * Unwraps the selected holder to its DataModelNode. Returns null when nothing is selected.
	 */
	public DataModelNode getSelectionNode() {
		IDataModelNodeHolder selectedNode = getSelectedNode();
		return selectedNode != null ? selectedNode.getNode() : null;
	}

	public void refreshTree() {
		mTreeViewer.refresh();
	}

	/**
	 * Focus goes to the tree, which in turn triggers the focus listener that activates the tree
	 * context.
	 */
	@Override
	public boolean setFocus() {
		Tree tree = mTreeViewer.getTree();
		if (tree != null) {
			return tree.setFocus();
		}
		return false;
	}

	public DataModelEditorUndoRedoOperations getEditorUndoRedoOperations() {
		return mOperations;
	}

	/**
	 * Only collects the handler. Activation happens later in activateHandlers when the tree gains
	 * focus.
	 */
	protected void registerHandler(ActionHandler handler) {
		if (!mDisableEditing) {
			mHandlers.add(handler);
		}
	}

	protected void unregisterHandler(ActionHandler handler) {
		if (!mDisableEditing) {
			mHandlers.remove(handler);
		}
	}

	/**
	 * Activates each collected handler under its command id, guarded by the focus expression. Ids
	 * already in mHandlerActivations are skipped, so repeated focus gains create no duplicates.
	 * When no handler service is found, nothing is activated.
	 */
	protected void activateHandlers() {
		if (!mDisableEditing) {
			IHandlerService handlerService = (IHandlerService) getService(IHandlerService.class);
			if (handlerService != null) {
				for (ActionHandler handler : mHandlers) {
					String actionDefinitionId = handler.getAction().getActionDefinitionId();
					if (!mHandlerActivations.containsKey(actionDefinitionId)) {
						IHandlerActivation handlerActivation = handlerService.activateHandler(actionDefinitionId,
								handler, getTreeViewerExpression(), true);
						mHandlerActivations.put(actionDefinitionId, handlerActivation);
					}
				}
				return;
			}

		}
	}

	/**
	 * Looks the service up on the editor part's site. Returns null when there is no editor.
	 */
	public IServiceWithSources getService(Class service) {
		if (mEditor != null) {
			return (IServiceWithSources) mEditor.getEditorPart().getSite().getService(service);
		}
		return null;
	}

	/**
	 * Removes every focus-bound activation except the search command's. That entry stays in the
	 * map, so the next activateHandlers call also skips it.
	 */
	protected void deactivateHandlers() {
		if (!mDisableEditing) {
			Iterator<IHandlerActivation> it = mHandlerActivations.values().iterator();
			while (it.hasNext()) {
				IHandlerActivation handlerActivation = it.next();
				if(handlerActivation.getCommandId().equals(SHOW_SEARCH_ACTION_DEFINITION_ID)) {
					continue;
				}
				handlerActivation.getHandlerService().deactivateHandler(handlerActivation);
				it.remove();
			}
		}
	}

	/**
	 * Detaches the menu if the tree is still alive, removes the context and handlers, disposes the
	 * add menu and the owned clipboard, and only then disposes the widget tree.
	 */
	@Override
	public void dispose() {
		Tree tree = mTreeViewer.getTree();
		if (!tree.isDisposed())
			tree.setMenu(null);
		deactivateTreeContext();
		deactivateHandlers();
		if (mAddDropDownMenu != null)
			mAddDropDownMenu.dispose();
		mClipboard.dispose();
		super.dispose();
	}

	// **************************************************************************
	// Inner classes (=commands) used for edit actions
	// **************************************************************************

	public class AddAction extends AbstractAction {
		public AddAction(String text) {
			super(text);
		}

		/**
		 * Creates a child below the selected node through the operations. On OK, listeners receive
		 * whatever is selected after the operation has run.
		 */
		@Override
		public void run() {
			IStatus status = null;
			DataModelNode parentNode = getSelectionNode();
			status = mOperations.doCreateNodeAction(parentNode, mTreeViewer);
			if (status.getSeverity() == IStatus.OK) {
				fireNodeAdded(getSelectedNode());
			}
			handleActionResult(status);
			setTreeActionsAvailability();
		}
	}

	private class AddRefAction extends AbstractAction {
		public AddRefAction(String text) {
			super(text);
		}

		/**
		 * Same flow as AddAction, but creates a reference node through doCreateRefNodeAction.
		 */
		@Override
		public void run() {
			IStatus status = null;
			DataModelNode parentNode = getSelectionNode();
			status = mOperations.doCreateRefNodeAction(parentNode, mTreeViewer);
			if (status.getSeverity() == IStatus.OK) {
				fireNodeAdded(getSelectedNode());
			}
			handleActionResult(status);
			setTreeActionsAvailability();
		}
	}

	public class MoveUpAction extends AbstractAction {
		public MoveUpAction(String text) {
			super(text);
		}

		/**
		 * Direction 0 asks the operations to move the node up; MoveDownAction passes 1. Listeners
		 * are not notified of moves.
		 */
		@Override
		public void run() {
			IStatus status = null;
			IDataModelNodeHolder selected = getSelectedNode();
			int direction = 0;
			status = mOperations.doMoveNodeAction(selected, direction, mTreeViewer);
			handleActionResult(status);
			setTreeActionsAvailability();
		}
	}

	public class MoveDownAction extends AbstractAction {
		public MoveDownAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			IStatus status = null;
			IDataModelNodeHolder selected = getSelectedNode();
			int direction = 1;
			status = mOperations.doMoveNodeAction(selected, direction, mTreeViewer);
			handleActionResult(status);
			setTreeActionsAvailability();
		}
	}

	private class ExtractRefAction extends AbstractAction {
		public ExtractRefAction(String text) {
			super(text);
		}

		/**
		 * Extracts the selected subtree into a reference; only an error status is shown.
		 */
		@Override
		public void run() {
			DataModelNode selectedNode = getSelectionNode();
			IStatus status = mOperations.doExtractRefNodeAction(selectedNode, mTreeViewer);
			handleActionResult(status);
		}
	}

	private class OpenRefAction extends AbstractAction {
		public OpenRefAction(String text) {
			super(text);
		}

		/**
		 * Runs the same method as a double-click on the tree.
		 */
		@Override
		public void run() {
			doOpenRef();
		}
	}

	public class AddFromDataSourceAction extends AbstractAction {
		public AddFromDataSourceAction(String text) {
			super(text);
		}

		/**
		 * Adds nodes below the selection from a data source through the operations, and notifies
		 * listeners with the resulting selection on OK.
		 */
		@Override
		public void run() {
			IStatus status = null;
			DataModelNode parentNode = getSelectionNode();
			status = mOperations.doAddFromDataSourceAction(parentNode, mTreeViewer);
			if (status.getSeverity() == IStatus.OK) {
				fireNodeAdded(getSelectedNode());
			}
			handleActionResult(status);
		}
	}

	private class RelinkRefAction extends AbstractAction {
		public RelinkRefAction(String text) {
			super(text);
		}

		/**
		 * Relinks the selected reference node through the operations, then recomputes
		 * availability.
		 */
		@Override
		public void run() {
			IStatus status = null;
			DataModelNode selectedNode = getSelectionNode();
			status = mOperations.doRelinkRefNodeAction(selectedNode, mTreeViewer);
			handleActionResult(status);
			setTreeActionsAvailability();
		}
	}

	/**
	 * The collapse and expand actions delegate to public methods, so the toolbar, the menu and the
	 * commands share one behaviour.
	 */
	private class CollapseAllSubnodesAction extends AbstractAction {
		public CollapseAllSubnodesAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			collapseAllSubnodes();
		}
	}

	private class ExpandAllSubnodesAction extends AbstractAction {
		public ExpandAllSubnodesAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			expandAllSubnodes();
		}
	}

	private class CollapseAllSiblingNodesAction extends AbstractAction {
		public CollapseAllSiblingNodesAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			collapseAllSiblingNodes();
		}
	}

	private class ExpandAllSiblingNodesAction extends AbstractAction {
		public ExpandAllSiblingNodesAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			expandAllSiblingNodes();
		}
	}
	
	/**
	 * Shows a busy cursor while the editor opens or creates the script file. With an editor that
	 * is not a DataModelEditor, the run does nothing.
	 */
	private class OpenJavascriptFileAction extends AbstractAction {
		
		
		public OpenJavascriptFileAction() {
			super(Messages.getString("DataModelPage.OPEN_JAVASCRIPT_FILE"));
		}



		@Override
		public void run() {
			 BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
		         
				public void run() {
					if (mEditor instanceof DataModelEditor) {
						((DataModelEditor)mEditor).openJSFile();
					}
				}
			 });
		}
	}

	/**
	 * Closes the search composite if one is open; with none open it does nothing.
	 */
	public class CloseTreeSearchAction extends AbstractAction {
		public CloseTreeSearchAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
				public void run() {
					if (mTreeSearchComposite != null) {
						mTreeSearchComposite.close();
					}
				}
			});
		}
	}

	/**
	 * Instantiated twice: once as the focus-bound tree action and once as the global find action
	 * from createGlobalActions.
	 */
	public class ShowTreeSearchAction extends AbstractAction {
		public ShowTreeSearchAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
				public void run() {
					showTreeSearchComposite();
				}
			});
		}
	}

	/**
	 * Creates the search composite once, as a child of this panel, passing this panel as its
	 * searchable data provider. The panel is re-laid out so the new child gets space. Later calls
	 * only move focus to the existing one.
	 */
	public void showTreeSearchComposite() {
		if (mTreeSearchComposite == null) {
			mTreeSearchComposite = new TreeSearchComposite(DataModelContentComposite.this, mFormToolkit, mEditor.getEditorPart().getSite(),
					mTreeViewer, DataModelContentComposite.this);
			mTreeSearchComposite.setLabelProvider(new DataModelNodeSearchableLabelProvider(0, mTreeSearchComposite, mDataModelTreeContentProvider));
			mTreeSearchComposite.getParent().layout(true, true);
		}
		mTreeSearchComposite.setFocus();
	}

	/**
	 * Returns true only when a node is found and selected. It returns false for no input, a null
	 * path or no match. The path uses DataModelNode.NODE_PATH_SEPARATOR_STRING, and includesRoot
	 * says whether it starts with the top node's name.
	 */
	public boolean selectNode(String nodePath, boolean includesRoot) {
		IDataModelNodeHolder input = getInput();
		if (input != null && input.getNode() != null) {
			DataModelNode node = input.getNode();
			if (node == null) {
				return false;
			}

			if (nodePath == null) {
				return false;
			}

			DataModelNode foundNode = input.getNode().findChildNode(nodePath, DataModelNode.NODE_PATH_SEPARATOR_STRING,
					includesRoot);
			if (foundNode != null) {
				StructuredSelection selection = new StructuredSelection(foundNode);
				mTreeViewer.setSelection(selection);
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Collapses the whole subtree, then re-expands one level if the node was open. Example: an
	 * open node whose child is also open ends up showing that child, collapsed.
	 */
	public void collapseAllSubnodes() {
		DataModelNode selectionNode = getSelectionNode();
		if (selectionNode == null) {
			return;
		}
		boolean isExpandedState = mTreeViewer.getExpandedState(selectionNode);
		mTreeViewer.collapseToLevel(selectionNode, -1);
		if (isExpandedState) {
			mTreeViewer.expandToLevel(selectionNode, 1);
		}
	}

	public void expandAllSubnodes() {
		DataModelNode selectionNode = getSelectionNode();
		if (selectionNode == null) {
			return;
		}
		// A level of -1 expands every descendant.
		mTreeViewer.expandToLevel(selectionNode, -1);
	}

	/**
	 * Collapses every child of the selected node's parent, the selected node included, with redraw
	 * turned off so the tree does not repaint per node. The finally block re-enables drawing even
	 * if a collapse throws.
	 */
	public void collapseAllSiblingNodes() {
		DataModelNode selectionNode = getSelectionNode();
		if (selectionNode == null) {
			return;
		}
		DataModelNode parentNode = selectionNode.getParentNode();
		if (parentNode == null) {
			return;
		}
		mTreeViewer.getTree().setRedraw(false);
		try {
			List<DataModelNode> children = parentNode.getChildren();
			for (DataModelNode node : children) {
				mTreeViewer.collapseToLevel(node, -1);
			}
		} finally {
			mTreeViewer.getTree().setRedraw(true);
		}
	}

	public void expandAllSiblingNodes() {
		DataModelNode selectionNode = getSelectionNode();
		if (selectionNode == null) {
			return;
		}
		DataModelNode parentNode = selectionNode.getParentNode();
		if (parentNode == null) {
			return;
		}
		// Expands every sibling fully, including the selected node.
		List<DataModelNode> children = parentNode.getChildren();
		for (DataModelNode node : children) {
			mTreeViewer.expandToLevel(node, -1);
		}
	}

	/**
	 * Returns the live listener list, not a copy.
	 */
	public ArrayList<IDataModelEditorCompositeListener> getListeners() {
		return mListeners;
	}

	public Clipboard getClipboard() {
		return mClipboard;
	}

	public DataModelNodeHolderTransfer getDataModelNodeHolderTransfer() {
		return mDataModelNodeHolderTransfer;
	}

	/**
	 * The button is stored only after it is set up. Its listener looks up the action when clicked,
	 * so it does not matter that the actions are created later.
	 */
	private void createButtonCollapseAllSubnodes(ToolBar toolBar) {
		ToolItem button = new ToolItem(toolBar, SWT.FLAT);
		button.setImage(DataMappingPlugin.getImage("icons/expanded.gif"));
		button.setToolTipText(Messages.getString("DataModelPage.COLLAPSE_ALL_SUBNODES"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionCollapseAllSubnodes.run();
			}
		});
		mButtonCollapseAllSubnodes = button;
	}

	private void createButtonExpandAllSubnodes(ToolBar toolBar) {
		ToolItem button = new ToolItem(toolBar, SWT.FLAT);
		button.setImage(DataMappingPlugin.getImage("icons/collapsed.gif"));
		button.setToolTipText(Messages.getString("DataModelPage.EXPAND_ALL_SUBNODES"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionExpandAllSubnodes.run();
			}
		});
		mButtonExpandAllSubnodes = button;
	}

	private void createButtonCollapseAllSiblingNodes(ToolBar toolBar) {
		ToolItem button = new ToolItem(toolBar, SWT.FLAT);
		button.setImage(DataMappingPlugin.getImage("icons/collapse_all.gif"));
		button.setToolTipText(Messages.getString("DataModelPage.COLLAPSE_ALL_SIBLING_NODES"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionCollapseAllSiblingNodes.run();
			}
		});
		mButtonCollapseAllSiblingNodes = button;
	}

	private void createButtonExpandAllSiblingNodes(ToolBar toolBar) {
		ToolItem button = new ToolItem(toolBar, SWT.FLAT);
		button.setImage(DataMappingPlugin.getImage("icons/expand_all.gif"));
		button.setToolTipText(Messages.getString("DataModelPage.EXPAND_ALL_SIBLING_NODES"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionExpandAllSiblingNodes.run();
			}
		});
		mButtonExpandAllSiblingNodes = button;
	}

	/**
	 * Deactivates first, so a repeated focus gain never stacks a second context activation, then
	 * activates the context and the focus-bound handlers.
	 */
	public void activateTreeContext() {
		deactivateTreeContext();
		IContextService contextService = (IContextService) getService(IContextService.class);
		if (contextService != null) {
			mContentEditorContext = contextService.activateContext(getActiveContextId(), getTreeViewerExpression(),
					true);
		}
		activateHandlers();
	}

	/**
	 * Removes the handlers before the context. The context activation is cleared so the next
	 * activation starts clean.
	 */
	public void deactivateTreeContext() {
		deactivateHandlers();
		if (mContentEditorContext != null) {
			mContentEditorContext.getContextService().deactivateContext(mContentEditorContext);
			mContentEditorContext = null;
		}
	}

	/**
	 * Evaluates to TRUE only while the tree is the focus control. Declaring access to the
	 * selection variable makes the services re-evaluate it when that source changes.
	 */
	private Expression getTreeViewerExpression() {
		if (mTreeViewerFocusedExpression == null) {
			mTreeViewerFocusedExpression = new Expression() {
				@Override
				public EvaluationResult evaluate(IEvaluationContext context) throws CoreException {
					return mTreeViewer != null && mTreeViewer.getTree().isFocusControl() ? EvaluationResult.TRUE
							: EvaluationResult.FALSE;
				}

				@Override
				public void collectExpressionInfo(ExpressionInfo info) {
					super.collectExpressionInfo(info);
					info.addVariableNameAccess("selection");
				}
			};
		}
		return mTreeViewerFocusedExpression;
	}

	/**
	 * Labels for the tree search: DataModelNode items use the label provider's text, or the raw
	 * name when there is no provider. Any other item type gets null.
	 */
	public String getItemLabel(Object item) {
		if (item instanceof DataModelNode) {
			if (mDataModelTreeContentProvider != null) {
				return mDataModelTreeContentProvider.getText((DataModelNode) item);
			} else {
				return ((DataModelNode) item).getName();
			}
		}
		return null;
	}

	/**
	 * Called when the search composite closes, so the next showTreeSearchComposite builds a new
	 * one.
	 */
	public void compositeSearchTreeClosed() {
		mTreeSearchComposite = null;
	}

	private void registerGlobalAction(AbstractAction action) {
		registerGlobalAction(action, action.getActionDefinitionId());
	}

	/**
	 * Adds the handler to the global handler list and records the action under the given id.
	 */
	private void registerGlobalAction(AbstractAction action, String actionId) {
		registerHandler(action.getActionHandler(), mGlobalHandlersWithoutScriptEditor);
		mGlobalActions.put(actionId, action);
	}

	private void registerHandler(ActionHandler handler, List<ActionHandler> handlers) {
		handlers.add(handler);
	}

	/**
	 * A non-empty list means the global handlers are currently active.
	 */
	private final List<IHandlerActivation> mGlobalHandlerActivations = new ArrayList<>();

	/**
	 * Called from initialize. These activations have no focus expression, so they stay active
	 * whichever control has focus, until deactivateGlobalActions.
	 */
	public void activateGlobalActions() {
		activateHandlers(mGlobalHandlersWithoutScriptEditor, mGlobalHandlerActivations);
	}

	public void deactivateGlobalActions() {
		deactivateHandlers(mGlobalHandlerActivations);
	}

	/**
	 * Does nothing when the activations list already has entries, so a second call without a
	 * deactivation in between is ignored. The handler service comes from the editor's site.
	 */
	protected void activateHandlers(List<ActionHandler> handlers, List<IHandlerActivation> activations) {
		IHandlerService handlerService = (IHandlerService) mEditor.getSite().getService(IHandlerService.class);
		if (activations.isEmpty()) {
			for (ActionHandler handler : handlers) {
				IHandlerActivation activation = handlerService.activateHandler(handler.getAction().getActionDefinitionId(),
						handler);
				if (!activations.contains(activation)) {
					activations.add(activation);
				}
			}
		}
	}

	/**
	 * Deactivates every recorded activation and clears the list, so a later activate call works
	 * again.
	 */
	protected void deactivateHandlers(List<IHandlerActivation> activations) {
		IHandlerService handlerService = (IHandlerService) mEditor.getSite().getService(IHandlerService.class);
		for (IHandlerActivation handlerActivation : activations) {
			handlerService.deactivateHandler(handlerActivation);
		}
		activations.clear();
	}

	/**
	 * A second ShowTreeSearchAction is bound to the workbench find/replace command, so the
	 * standard find shortcut opens the tree search.
	 */
	private void createGlobalActions() {
		// Global actions
		createGlobalAction(new ShowTreeSearchAction(Messages.getString("DataModelPage.SHOW_SEARCH_TREE")),
				ActionFactory.FIND.getId(), "org.eclipse.ui.edit.findReplace");
	}

	/**
	 * Sets the action's id to ActionFactory.FIND's id and its definition id to the find/replace
	 * command, then registers it as a global action.
	 */
	private <T extends AbstractAction> T createGlobalAction(T action, String id, String actionDefinitionId) {
		action.setId(ActionFactory.FIND.getId());
		action.setActionDefinitionId("org.eclipse.ui.edit.findReplace");
		registerGlobalAction(action);
		return action;
	}

}
