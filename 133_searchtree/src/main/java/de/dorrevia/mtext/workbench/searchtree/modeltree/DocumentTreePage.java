/*
 * Builds an editor page as an SWT composite split by a horizontal sash: on the left a two-column
 * tree of folder nodes with a toolbar and context menu, on the right a query design panel and a
 * roles panel for the selected folder. A selection change in the tree calls
 * updateFolderContentsEditor, which finds the selected folder's model list file through
 * mOperations, looks for the first documentQuery node in it, feeds that node to both panels, shows
 * or hides them and refreshes which actions are enabled. Every edit (add, remove, move, rename,
 * description change) goes through the shared DocumentTreeEditorUndoRedoOperations, and any ERROR
 * status it returns is logged. The sash weights are saved to the plugin preference store whenever
 * the right side is resized, and are restored on construction.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDialog;
import de.dorrevia.mtext.workbench.searchtree.Localizator;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;
import de.dorrevia.mtext.workbench.searchtree.editor.CommonTreeEditorUndoRedoOperations;
import de.dorrevia.mtext.workbench.searchtree.editor.DocumentTreeEditorUndoRedoOperations;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;

import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.w3c.dom.Document;

public class DocumentTreePage extends Composite
{
	/** 
	 * The ResourceType of the selected search or query tree document
	 */
	private static final ResourceType RESOURCE_TYPE = ResourceType.DOCUMENT_DATA_BINDING;

	/** 
	 * Key for storing the width of the right (query design) part of the SashForm
	 */
	private static final String RIGHT_SASH_WEIGHT = "rightSashWeight";

	/** 
	 * Key for storing the width of the left (tree) part of the SashForm
	 */
	private static final String LEFT_SASH_WEIGHT = "leftSashWeight";

	/** 
	 * The node types that are looked for as query root
	 */
	private static final HashSet<NodeType> QUERY_ROOT_NODE_TYPES = new HashSet<NodeType>();

	/**
	 * Fills the set once at class load; updateFolderContentsEditor uses it with findFirst, so only
	 * a documentQuery node can become the panels' input.
	 */
	static
	{
		QUERY_ROOT_NODE_TYPES.add(NodeType.documentQuery);
	}

	/** 
	 * The tree column that shows the folder name
	 */
	private static final int COLUMN_FOLDER_NAME = 0;

	/** 
	 * The tree column that shows the folder description
	 */
	private static final int COLUMN_FOLDER_DESCRIPTION = 1;

	/** 
	 * The translation key provider for the folder names
	 */
	private ModelTreeNodePropertyTranslationKeyProvider mNameTranslationKeyProvider;

	/** 
	 * The translation key provider for the folder descriptions
	 */
	private ModelTreeNodePropertyTranslationKeyProvider mDescriptionTranslationKeyProvider;

	/**
	 * Has two children, the tree area (weights[0]) and the folder properties area (weights[1]), in
	 * the order the constructor creates them.
	 */
	private SashForm mSashForm;

	/**
	 * Wraps the query design panel with its title bar; hidden until a folder is selected.
	 */
	private Composite mQueryDesignArea;

	/**
	 * The composite containing the component that allows to define/show the roles information
	 * for one of the folders.
	 */
	private Composite mRolesArea;

	/** 
	 * The search query design panel
	 */
	private SearchQueryDesignPanel mQueryDesign;

	/**
	 * The panel allowing to define the role-specific access state and remark.
	 */
	private RolesDefinitionPanel mRolesPanel;

	/**
	 * Undo/Redo operations object for this page.
	 */
	private DocumentTreeEditorUndoRedoOperations mOperations;

	/** 
	 * The document editor this page is part of
	 */
	private DocumentTreeEditor mEditor;

	/** 
	 * The TreeViewer showing the tree
	 */
	private TreeViewer mTreeViewer;

	/**
	 * First child of the editor's document; it is the viewer input and the parent that AddAction
	 * creates new folders under.
	 */
	private TreeNode mRoot;

	/** 
	 * Provides the icons of the tree buttons
	 */
	private Localizator mLocalizator;

	/**
	 * Shared between setTreeCellEditor, which creates it, and RenameAction, which opens name
	 * editing for the duration of one editElement call.
	 */
	private IFolderCellModifier mModifier;

	/**
	 * A HashMap storing the tree actions assigned to their respective
	 * Actions enum values
	 */
	private HashMap<Actions, IAction> mTreeActionsMap;

	/** 
	 * A HashMap storing the tree button instances assigned to their respective
	 * Actions enum values
	 */
	private HashMap<Actions, ToolItem> mTreeButtonsMap;

	/** 
	 * An object creating managed form UI components
	 */
	private FormToolkit mFormToolkit;

	/**
	 * The two column property strings must stay in the same order as the tree columns and the cell
	 * editor array, because JFace maps column index to property by position in
	 * treeColumnProperties.
	 */
	private final String COLUMN_PROPERTY_FOLDER = "FOLDER";

	private final String COLUMN_PROPERTY_DESCRIPTION = "DESCRIPTION";

	private final String[] treeColumnProperties =
		{COLUMN_PROPERTY_FOLDER, COLUMN_PROPERTY_DESCRIPTION};

	private String getPreferenceKey(String keyName)
	{
		// The key is prefixed with the runtime class name, e.g.
		// "de.dorrevia.mtext.workbench.searchtree.modeltree.DocumentTreePage.leftSashWeight", so a
		// subclass stores its own weights.
		return getClass().getName() + "." + keyName;
	}

	/**
	 * The order of steps matters: mRoot, mOperations and both translation key providers must exist
	 * before createTreeArea, because the viewer input, the content provider and the cell editors
	 * use them.
	 */
	public DocumentTreePage(Composite parent, DocumentTreeEditor editor)
	{
		super(parent, SWT.BORDER);

		// The toolkit gives the composites a forms look; it is disposed together with this page by
		// the listener below.
		mFormToolkit = new FormToolkit(getDisplay());
		mFormToolkit.setBorderStyle(SWT.BORDER);
		mFormToolkit.adapt(this, false, false);
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				mFormToolkit.dispose();
			}
		});

		mTreeActionsMap = new HashMap<Actions, IAction>();
		mTreeButtonsMap = new HashMap<Actions, ToolItem>();
		mLocalizator = SearchTreePlugin.getDefault().getLocalizator();
		// Only the sash form is placed in this three-column grid, filling all space.
		setLayout(new GridLayout(3, false));
		mSashForm = new SashForm(this, SWT.HORIZONTAL | SWT.SMOOTH);
		mFormToolkit.adapt(mSashForm, false, false);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		mSashForm.setLayoutData(gridData);

		mEditor = editor;
		mRoot = mEditor.getDocument().getFirstChild();
		mOperations = new DocumentTreeEditorUndoRedoOperations(mEditor);
		mNameTranslationKeyProvider =
			new ModelTreeNodePropertyTranslationKeyProvider(mEditor, null,
					CommonTreeEditorUndoRedoOperations.NodeProperty.name);
		mDescriptionTranslationKeyProvider =
			new ModelTreeNodePropertyTranslationKeyProvider(mEditor, null,
					CommonTreeEditorUndoRedoOperations.NodeProperty.description);

		// Creates the left child first so it gets weight index 0, matching LEFT_SASH_WEIGHT.
		createTreeArea(mSashForm);
		Composite modelArea = createFolderPropertiesArea(mSashForm);

		IPreferenceStore prefs = SearchTreePlugin.getDefault().getPreferenceStore();
		// IPreferenceStore returns 0 for a key never stored, so 0 means no saved layout; e.g.
		// saved 400 and 600 are restored as a 40/60 split, otherwise the SashForm keeps its
		// default weights.
		int leftWeight = prefs.getInt(getPreferenceKey(LEFT_SASH_WEIGHT));
		if (leftWeight != 0) // saved values exist, so restore them
		{
			int rightWeight = prefs.getInt(getPreferenceKey(RIGHT_SASH_WEIGHT));
			mSashForm.setWeights(new int[] {leftWeight, rightWeight});
		}

		// Store the weight of the sash form each time when the right part is resized
		modelArea.addControlListener(new ControlListener() {

			@Override
			public void controlMoved(ControlEvent e)
			{
			}

			@Override
			public void controlResized(ControlEvent e)
			{
				storePreferences();
			}
		});

		String initialSelection = mEditor.getInitialSelection();
		// Setting the selection fires the viewer's selection listener, which uses the panels, so
		// this runs only after the properties area exists.
		if (initialSelection != null)
		{
			setInitialSelection(initialSelection);
		}
		// Brings the enable state of actions and buttons in line with the current selection; with
		// nothing selected only adding a folder is enabled.
		updateActions();
	}

	private void storePreferences()
	{
		IPreferenceStore prefs = SearchTreePlugin.getDefault().getPreferenceStore();

		// Store the sash form weighting
		int[] weights = mSashForm.getWeights();
		// Stores raw SashForm weights, which are relative values and not pixel widths.
		prefs.setValue(getPreferenceKey(LEFT_SASH_WEIGHT), weights[0]);
		prefs.setValue(getPreferenceKey(RIGHT_SASH_WEIGHT), weights[1]);
	}

	private Composite createFolderPropertiesArea(Composite parent)
	{
		// Holds a title bar and two areas; both areas start hidden and excluded from layout until
		// a folder is selected.
		Composite result = createComposite(parent, SWT.NONE, 1, GridData.FILL_BOTH);
		createTitleBar(result, Messages.getString("ModelTreePage.FOLDER_CONTENT_TITLE"), Section.TITLE_BAR);

		createQueryDesignArea(result);
		createRolesArea(result);
		result.layout();

		return result;
	}

	private void createQueryDesignArea(Composite parent)
	{
		mQueryDesignArea = createComposite(parent, SWT.NONE, 1, GridData.FILL_BOTH);
		createTitleBar(mQueryDesignArea, Messages.getString("ModelTreePage.QUERY_PANEL_TITLE"),
				Section.SHORT_TITLE_BAR);
		mQueryDesign =
			new SearchQueryDesignPanel(mQueryDesignArea, 0, mOperations, false, RESOURCE_TYPE,
					true, mEditor);
		mQueryDesign.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Hidden and excluded from layout at creation; updateFolderContentsEditor shows it again.
		setComponentVisible(mQueryDesignArea, false);
	}

	private void createRolesArea(Composite parent)
	{
		mRolesArea = createComposite(parent, SWT.NONE, 1, GridData.FILL_BOTH);
		createTitleBar(mRolesArea, Messages.getString("DocumentTreePage.ROLES_PANEL_TITLE"),
				Section.SHORT_TITLE_BAR);
		mRolesPanel = new RolesDefinitionPanel(mRolesArea, 0, mOperations);
		mRolesPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

		setComponentVisible(mRolesArea, false);
	}

	private Section createTitleBar(Composite parent, String text, int style)
	{
		Section result = mFormToolkit.createSection(parent, style);
		result.setText(text);
		// SHORT_TITLE_BAR sections (the two sub panels) get the banner font, all other styles get
		// the header font.
		result.setFont(style == Section.SHORT_TITLE_BAR ? JFaceResources.getBannerFont() : JFaceResources
				.getHeaderFont());
		result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return result;
	}

	private void createTreeArea(Composite parent)
	{
		Composite treeAreaComp = createComposite(parent, SWT.NONE, 1, GridData.FILL_BOTH);

		// create the title and the buttons panel
		createTitleBar(treeAreaComp, Messages.getString("ModelTreePage.FOLDER_TREE_TITLE"),
				Section.TITLE_BAR);
		// Toolbar for the add, remove and move buttons, placed between the title and the tree.
		ToolBar treeButtonsComp = new ToolBar(treeAreaComp, SWT.NONE);
		mFormToolkit.adapt(treeButtonsComp, false, false);

		Composite treeComp = createComposite(treeAreaComp, SWT.NONE, 1, GridData.FILL_BOTH);

		createTreeViewer(treeComp);
		// Actions must be created before the popup menu, which reads them from mTreeActionsMap;
		// the buttons only look up their action when clicked.
		createTreeActions();
		createTreeButtons(treeButtonsComp);
		createFolderPopupMenu(mTreeViewer);
		setTreeChangeListener();
		treeAreaComp.layout();
	}

	// Returns the current viewer if the tree has focus
	private TreeViewer getActiveViewer()
	{
		if (mTreeViewer.getControl().isFocusControl())
		{
			return mTreeViewer;
		}
		else
		{
			return null;
		}
	}

	private void createFolderPopupMenu(TreeViewer viewer)
	{
		// The menu holds the same IAction instances as mTreeActionsMap, so setTreeActionEnabled
		// also enables or disables the menu entries.
		Tree tree = viewer.getTree();
		MenuManager popupMenu = new MenuManager();
		popupMenu.add(mTreeActionsMap.get(Actions.MOVE_UP_ACTION));
		popupMenu.add(mTreeActionsMap.get(Actions.MOVE_DOWN_ACTION));
		popupMenu.add(mTreeActionsMap.get(Actions.ADD_ACTION));
		popupMenu.add(mTreeActionsMap.get(Actions.REMOVE_ACTION));
		popupMenu.add(mTreeActionsMap.get(Actions.RENAME_ACTION));

		Menu menu = popupMenu.createContextMenu(tree);
		tree.setMenu(menu);
	}

	/**
	 * Sets the tree CellEditors and the CellModifier
	 */
	private void setTreeCellEditor()
	{
		//
		// One cell editor for each column property
		//

		final ModelTreeFolderResourceBundleStringPropertyCellEditor[] cellEditors;
		// Array index 0 edits the folder name and is checked by ModelTreeFolderValidator; index 1
		// edits the description with no validator. The indices match COLUMN_FOLDER_NAME and
		// COLUMN_FOLDER_DESCRIPTION.
		cellEditors =
			new ModelTreeFolderResourceBundleStringPropertyCellEditor[] {
				new ModelTreeFolderResourceBundleStringPropertyCellEditor(mTreeViewer.getTree(),
						mEditor.getDocumentName(), mNameTranslationKeyProvider,
						new ModelTreeFolderValidator()),
				new ModelTreeFolderResourceBundleStringPropertyCellEditor(mTreeViewer.getTree(),
						mEditor.getDocumentName(), mDescriptionTranslationKeyProvider)};

		mTreeViewer.setCellEditors(cellEditors);

		//
		// Set modifier that will be invoked when the cell
		// value changes.
		//

		mModifier = new IFolderCellModifier() {
			// False except while RenameAction is starting an edit, so clicking a name cell alone
			// never opens its editor.
			private boolean canModify = false;

			@Override
			public void setModifiable(boolean modifiable)
			{
				canModify = modifiable;
			}

			@Override
			public boolean canModify(Object element, String property)
			{
				// Name cells are editable only when the flag is set and the node is not
				// referenced; description cells whenever the node is not referenced.
				if (property.equals(COLUMN_PROPERTY_FOLDER))
				{
					if ((canModify) && (!((ModelTreeNode) element).isReferenced()))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (property.equals(COLUMN_PROPERTY_DESCRIPTION))
				{
					return !((ModelTreeNode) element).isReferenced();
				}
				return false;
			}

			/*
			 * (non-Javadoc)
			 * @see
			 * org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object,
			 * java.lang.String)
			 */
			@Override
			public Object getValue(Object element, String property)
			{
				if (element instanceof ModelTreeNode)
				{
					ModelTreeNode node = (ModelTreeNode) element;
					if (property.equals(COLUMN_PROPERTY_FOLDER))
					{
						// Tells the matching cell editor which node it edits before the value is
						// handed to it, so the editor's key provider works on the right node.
						cellEditors[COLUMN_FOLDER_NAME].setCurrentNode(node);
						return node.getName();
					}
					else if (property.equals(COLUMN_PROPERTY_DESCRIPTION))
					{
						cellEditors[COLUMN_FOLDER_DESCRIPTION].setCurrentNode(node);
						return node.getDescription();
					}
				}
				return element.toString();
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object,
			 * java.lang.String, java.lang.Object)
			 */
			@Override
			public void modify(Object element, String property, Object value)
			{
				// JFace passes the TreeItem here, not the model element, so the node is taken from
				// its data.
				ModelTreeNode node = (ModelTreeNode) ((TreeItem) element).getData();
				IStatus status = null;
				String newValue = null;
				// A null value is passed on as a null property value instead of being turned into
				// a string.
				if (value != null)
				{
					newValue = value.toString();
				}
				// Both property changes go through mOperations with the viewer, so they take part
				// in undo and redo; a null status, when neither property matched, is ignored by
				// handleActionResult.
				if (property.equals(COLUMN_PROPERTY_FOLDER))
				{
					status =
						mOperations.doSetNodePropertyAction(null, null, node,
								CommonTreeEditorUndoRedoOperations.NodeProperty.name, newValue,
								mTreeViewer);
				}
				else if (property.equals(COLUMN_PROPERTY_DESCRIPTION))
				{
					status =
						mOperations.doSetNodePropertyAction(
								null,
								null,
								node,
								CommonTreeEditorUndoRedoOperations.NodeProperty.description,
								newValue, mTreeViewer);
				}
				handleActionResult(status);
			}
		};

		mTreeViewer.setCellModifier(mModifier);
		mTreeViewer.setColumnProperties(treeColumnProperties);
	}

	private void createTreeViewer(Composite parent)
	{
		// SWT.SINGLE means the first selected element is the whole selection, which
		// getSelectedFolder relies on.
		mTreeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
				| SWT.FULL_SELECTION);
		Tree tree = mTreeViewer.getTree();
		GridData tgd = new GridData(GridData.FILL_BOTH);
		tgd.grabExcessVerticalSpace = true;
		tgd.grabExcessHorizontalSpace = true;
		tree.setLayoutData(tgd);
		TreeColumn nameColumn = new TreeColumn(tree, SWT.NONE);
		nameColumn.setText(Messages.getString("ModelTreePage.FOLDER_COLUMN_TITLE"));
		nameColumn.setWidth(250);
		TreeColumn statusColumn = new TreeColumn(tree, SWT.NONE);
		statusColumn.setText(Messages.getString("ModelTreePage.DESCRIPTION_COLUMN_TITLE"));
		statusColumn.setWidth(300);
		tree.setHeaderVisible(true);
		mTreeViewer.setContentProvider(new FolderViewerContentProvider());
		mTreeViewer.setLabelProvider(new FolderViewerLabelProvider());
		// The content provider turns this input into its folder-type children.
		mTreeViewer.setInput(mRoot);
		// Needs the tree and its two columns to exist, so it follows their creation.
		setTreeCellEditor();
		mTreeViewer.expandAll();
	}

	/**
	 * Each composite gets a GridData, which setComponentVisible needs, since it casts
	 * getLayoutData to GridData.
	 */
	private Composite createComposite(Composite parent, int style, int columns, int gridStyle)
	{
		Composite composite = new Composite(parent, style);
		mFormToolkit.adapt(composite, false, false);
		composite.setLayout(new GridLayout(columns, false));
		GridData gd = new GridData(gridStyle);
		composite.setLayoutData(gd);
		return composite;
	}

	private void setTreeChangeListener()
	{
		mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				updateFolderContentsEditor();
			}
		});
	}

	/**
	 * Resolves the panels' input from the selection: a selected folder leads to its model list
	 * file and that file's tree, and the first documentQuery node found there becomes the input of
	 * both panels. If the tree is null or has no such node, the panels get the file with a null
	 * node. With no selection the panels are hidden and keep their previous input.
	 */
	public void updateFolderContentsEditor()
	{
		ModelTreeNode selectedNode = getSelectedFolder();
		boolean selectionValid = selectedNode != null;
		if (selectionValid)
		{
			IFile modelFile = mOperations.getModelListFileFromNode(selectedNode);
			TreeNode modelsDocument = mEditor.getModelListFromFile(modelFile);

			TreeNode queryRoot =
				modelsDocument == null ? null : modelsDocument.findFirst(QUERY_ROOT_NODE_TYPES);

			if (queryRoot instanceof DocumentTreeNode)
			{
				mQueryDesign.setInput(modelFile, (DocumentTreeNode) queryRoot);
				mRolesPanel.setInput(modelFile, (DocumentTreeNode) queryRoot);
			}
			else
			{
				mQueryDesign.setInput(modelFile, null);
				mRolesPanel.setInput(modelFile, null);
			}
		}
		setComponentVisible(mQueryDesign, selectionValid);
		setComponentVisible(mQueryDesignArea, selectionValid);
		setComponentVisible(mRolesPanel, selectionValid);
		setComponentVisible(mRolesArea, selectionValid);

		((Composite) mQueryDesignArea.getParent()).layout();

		// Refreshes action enablement, since every selection change reaches this method through
		// the tree listener.
		updateActions();
	}

	/**
	 * Makes a component or composite visible or invisible and changes the
	 * corresponding layoutData
	 * 
	 * @param control the composite to change visibility state of
	 * @param visible the new state to set
	 */
	private void setComponentVisible(Control control, boolean visible)
	{
		// Make the control visible/invisible
		control.setVisible(visible);

		// Also set the "exclude" data of the GridData
		// true==invisible
		((GridData) control.getLayoutData()).exclude = !visible;
	}

	/**
	 * No button is created for RENAME_ACTION, so setTreeActionEnabled finds no button for it.
	 */
	private void createTreeButtons(ToolBar parent)
	{
		mTreeButtonsMap.put(Actions.ADD_ACTION, createAddButton(parent, mTreeViewer));
		mTreeButtonsMap.put(Actions.REMOVE_ACTION, createRemoveButton(parent, mTreeViewer));
		mTreeButtonsMap.put(Actions.MOVE_UP_ACTION, createUpButton(parent, mTreeViewer));
		mTreeButtonsMap.put(Actions.MOVE_DOWN_ACTION, createDownButton(parent, mTreeViewer));
	}

	private ToolItem createRemoveButton(ToolBar parent, TreeViewer viewer)
	{
		return createButton(parent, Actions.REMOVE_ACTION, Messages
				.getString("ModelTreePage.REMOVE"), viewer);
	}

	private ToolItem createDownButton(ToolBar parent, TreeViewer viewer)
	{
		return createButton(parent, Actions.MOVE_DOWN_ACTION, Messages
				.getString("ModelTreePage.MOVE_DOWN"), viewer);

	}

	private ToolItem createUpButton(ToolBar parent, TreeViewer viewer)
	{
		return createButton(parent, Actions.MOVE_UP_ACTION, Messages
				.getString("ModelTreePage.MOVE_UP"), viewer);

	}

	private ToolItem createButton(ToolBar parent, Actions action, String toolTip, TreeViewer viewer)
	{
		return createButton(parent, action, toolTip, viewer, SWT.PUSH);
	}

	private ToolItem createButton(ToolBar parent, final Actions action, String toolTip,
			final TreeViewer viewer, int style)
	{
		// Each button owns its image and disposes it when the button is disposed.
		final ToolItem result = new ToolItem(parent, style);
		result.setToolTipText(toolTip);
		final Image image = getButtonImage(action);
		result.setImage(image);
		result.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				image.dispose();
			}
		});
		result.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The action is looked up at click time and only when the given viewer is
				// mTreeViewer; no action runs otherwise.
				IAction treeAction = null;
				if (viewer == mTreeViewer)
				{
					treeAction = mTreeActionsMap.get(action);
				}
				else
				{
					treeAction = null;
				}
				if (treeAction != null)
				{
					treeAction.run();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// A default selection (e.g. pressing Enter on the item) runs the same action as a
				// click.
				widgetSelected(e);
			}
		});
		return result;
	}

	private ToolItem createAddButton(ToolBar parent, TreeViewer viewer)
	{
		return createButton(parent, Actions.ADD_ACTION, Messages.getString("ModelTreePage.ADD"),
				viewer);
	}

	private void setSelection(Object[] nodes, TreeViewer viewer)
	{
		// A null or empty array clears the selection; otherwise the nodes are selected and
		// scrolled into view.
		if (nodes != null && nodes.length > 0)
		{
			viewer.setSelection(new StructuredSelection(nodes), true);
		}
		else
		{
			viewer.setSelection(StructuredSelection.EMPTY);
		}
	}

	/**
	 * Searches the folder-type children of the editor's document for an id equal to nodeId,
	 * ignoring case, and selects the first match; e.g. "Folder1" matches an id "FOLDER1". With no
	 * match the selection is left as it was.
	 */
	public void setInitialSelection(String nodeId)
	{
		TreeNode[] elements =
			mOperations.getChildrenByType(mEditor.getDocument(),
					new NodeType[] {NodeType.folder});
		for (int i = 0; i < elements.length; i++)
		{
			TreeNode currentNode = elements[i];
			String id = currentNode.getId();
			if (id != null && id.equalsIgnoreCase(nodeId))
			{
				setSelection(new Object[] {currentNode}, mTreeViewer);
				return;
			}
		}
	}

	private ModelTreeNode getSelectedFolder()
	{
		IStructuredSelection selection = (IStructuredSelection) mTreeViewer.getSelection();
		ModelTreeNode selectedNode;
		// Null when nothing is selected; the cast expects the viewer to hold ModelTreeNode
		// elements only.
		selectedNode = (ModelTreeNode) selection.getFirstElement();
		return selectedNode;
	}

	private void createTreeActions()
	{
		mTreeActionsMap.put(Actions.ADD_ACTION, new AddAction(Messages
				.getString("ModelTreePage.ADD_FOLDER")));
		mTreeActionsMap.put(Actions.REMOVE_ACTION, new DeleteAction(Messages
				.getString("ModelTreePage.DELETE_FOLDER")));
		mTreeActionsMap.put(Actions.MOVE_UP_ACTION, new MoveUpAction(Messages
				.getString("ModelTreePage.MOVE_FOLDER_UP")));
		mTreeActionsMap.put(Actions.MOVE_DOWN_ACTION, new MoveDownAction(Messages
				.getString("ModelTreePage.MOVE_FOLDER_DOWN")));
		// Rename has no toolbar button; it is reached through the popup menu and
		// getRenameNodeAction.
		mTreeActionsMap.put(Actions.RENAME_ACTION, new RenameAction(Messages
				.getString("ModelTreePage.RENAME_FOLDER")));

	}

	private void updateActions()
	{
		ModelTreeNode selectedFolder = getSelectedFolder();
		setTreeActionEnabled(Actions.ADD_ACTION, isTreeAddEnabled(selectedFolder));
		setTreeActionEnabled(Actions.REMOVE_ACTION, isTreeRemoveEnabled(selectedFolder));
		setTreeActionEnabled(Actions.MOVE_DOWN_ACTION, isTreeMoveDownEnabled(selectedFolder));
		setTreeActionEnabled(Actions.MOVE_UP_ACTION, isTreeMoveUpEnabled(selectedFolder));
		setTreeActionEnabled(Actions.RENAME_ACTION, isTreeRenameEnabled(selectedFolder));
	}

	private void setTreeActionEnabled(Actions ac, boolean enabled)
	{
		// Both the action (used by the popup menu) and its button are updated, so the two always
		// show the same state.
		IAction action = mTreeActionsMap.get(ac);
		if (action != null)
		{
			action.setEnabled(enabled);
		}

		ToolItem button = mTreeButtonsMap.get(ac);
		if (button != null)
		{
			button.setEnabled(enabled);
		}
	}

	private boolean isTreeMoveUpEnabled(ModelTreeNode selection)
	{
		// Moving up is allowed for a non-root node only when getPreviousSameNode finds a neighbour
		// to swap with.
		if ((selection != null) && (!selection.isRoot()))
		{
			if (mOperations.getPreviousSameNode((ModelTreeNode) selection) != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	private boolean isTreeMoveDownEnabled(ModelTreeNode selection)
	{
		if ((selection != null) && (!selection.isRoot()))
		{
			// Same rule as moving up, using getNextSameNode.
			if (mOperations.getNextSameNode((ModelTreeNode) selection) != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	private boolean isTreeAddEnabled(ModelTreeNode selection)
	{
		// Adding is always enabled because AddAction creates the folder under mRoot, whatever is
		// selected.
		return true;
	}

	private boolean isTreeRemoveEnabled(ModelTreeNode selection)
	{
		if ((selection != null) && (!selection.isRoot()))
		{
			TreeNode node = selection.getParentNode();
			// Folders whose parent is the DOM Document cannot be removed; DeleteAction.run checks
			// the same condition.
			if (node instanceof Document)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	private boolean isTreeRenameEnabled(ModelTreeNode selection)
	{
		if ((selection != null) && (!selection.isRoot()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private Image getButtonImage(Actions action)
	{
		String actionID = null;
		// Maps each button action to an icon ID; RENAME_ACTION, SORT_ACTION and ADD_REF_ACTION are
		// never passed here because only four buttons exist.
		switch (action)
		{
		case MOVE_UP_ACTION:
			actionID = "MOVE_UP_NODE";
			break;
		case MOVE_DOWN_ACTION:
			actionID = "MOVE_DOWN_NODE";
			break;
		case ADD_ACTION:
			actionID = "ADD_NODE";
			break;
		case REMOVE_ACTION:
			actionID = "REMOVE_NODE";
			break;
		default:
			break;
		}
		// The icon key is "ac_" plus the action ID, e.g. "ac_MOVE_UP_NODE". A new Image is created
		// on each call; the button disposes it.
		ImageDescriptor desc = mLocalizator.getSmallIcon("ac_" + actionID);
		return desc.createImage(getDisplay());
	}

	private void handleActionResult(IStatus status)
	{
		if (status != null)
		{
			// Only ERROR severity is logged; OK, INFO, WARNING and a null status are dropped
			// without any feedback.
			if (status.matches(IStatus.ERROR))
			{
				SearchTreePlugin.logError(getClass(), status.getMessage(), status.getException());
			}
		}
	}

	/**
	 * Returns a new untitled action each call, separate from the instance in mTreeActionsMap, so
	 * updateActions does not change its enable state.
	 */
	public IAction getDeleteNodeAction()
	{
		return new DeleteAction();
	}

	public IAction getRenameNodeAction()
	{
		return new RenameAction();
	}

	public IAction getRefreshAction()
	{
		return new RefreshAction();
	}

	private enum Actions
	{
		MOVE_UP_ACTION, MOVE_DOWN_ACTION, ADD_ACTION, REMOVE_ACTION, RENAME_ACTION, SORT_ACTION, ADD_REF_ACTION
	}

	/**
	 * getChildren returns null and hasChildren returns false, so the viewer shows the folder-type
	 * children of the input as a flat list with no deeper levels.
	 */
	private class FolderViewerContentProvider implements IStructuredContentProvider,
			ITreeContentProvider
	{

		/*
		 * (non-Javadoc)
		 * @see
		 * org.eclipse.jface.viewers.IStructuredContentProvider#dispose()
		 */
		// Implementation of interface IStructuredContentProvider
		@Override
		public void dispose()
		{
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * org.eclipse.jface.viewers.IStructuredContentProvider#inputChanged
		 * (org.eclipse.jface.viewers.Viewer, java.lang.Object,
		 * java.lang.Object)
		 */
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * org.eclipse.jface.viewers.IStructuredContentProvider#getElements
		 * (java.lang.Object)
		 */
		@Override
		public Object[] getElements(Object inputElement)
		{
			if (inputElement instanceof TreeNode)
			{
				return mOperations.getChildrenByType((TreeNode) inputElement,
						new NodeType[] {NodeType.folder});
			}
			else
			{
				return null;
			}
		}

		// Implementation of interface ITreeContentProvider
		@Override
		public Object[] getChildren(Object parentElement)
		{
			return null;
		}

		@Override
		public Object getParent(Object element)
		{
			return null;
		}

		@Override
		public boolean hasChildren(Object element)
		{
			return false;
		}
	}

	private class FolderViewerLabelProvider extends BaseLabelProvider implements
			ITableLabelProvider
	{

		/*
		 * (non-Javadoc)
		 * @see
		 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage
		 * (java.lang.Object, int)
		 */

		@Override
		public Image getColumnImage(Object element, int columnIndex)
		{
			switch (columnIndex)
			{
			case COLUMN_FOLDER_NAME: {
				// The folder image comes from the workbench's shared images and is not disposed
				// here.
				return PlatformUI.getWorkbench().getSharedImages().getImage(
						ISharedImages.IMG_OBJ_FOLDER);
			}
			default:
				return null;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java
		 * .lang.Object, int)
		 */
		@Override
		public String getColumnText(Object element, int columnIndex)
		{
			String result = null;
			if (element instanceof ModelTreeNode == false)
			{
				return CommonPlugin.trimResourceKeyLabel(result);
			}
			ModelTreeNode node = (ModelTreeNode) element;
			switch (columnIndex)
			{
			case COLUMN_FOLDER_NAME: {
				// Reference nodes show their referenced file after the name, e.g. "Invoices
				// [shared.xml]"; a null name on a plain node becomes an empty string.
				if (node.isReferenceNode())
				{
					result = node.getName() + " [" + node.getRefFile() + "]";
				}
				else
				{
					result = node.getName();
				}
				if (result == null)
				{
					result = "";
				}
				break;
			}
			case COLUMN_FOLDER_DESCRIPTION: {
				result = node.getDescription();
				break;
			}
			default:
				break;
			}
			// Every label, including a null description, is passed through
			// CommonPlugin.trimResourceKeyLabel before display.
			return CommonPlugin.trimResourceKeyLabel(result);
		}
	}

	private class DeleteAction extends Action
	{
		public DeleteAction(String text)
		{
			super(text);
		}

		public DeleteAction()
		{
		}

		@Override
		public void run()
		{
			IStatus status = null;

			ModelTreeNode selectedNode = getSelectedFolder();
			// Top-level folders directly under the Document are never removed, matching
			// isTreeRemoveEnabled.
			if (selectedNode.getParentNode() instanceof Document)
			{
				return;
			}

			status =
				mOperations.doRemoveFolderNodeAction(null, null, selectedNode, mTreeViewer);

			handleActionResult(status);
		}
	}

	private class RenameAction extends Action
	{
		public RenameAction(String text)
		{
			super(text);
		}

		public RenameAction()
		{
		}

		@Override
		public void run()
		{
			TreeViewer actViewer = DocumentTreePage.this.getActiveViewer();
			// Index 0 is the name cell editor set up in setTreeCellEditor.
			CellEditor cellEditor = actViewer.getCellEditors()[0]; // FOLDER-Cell

			// Set the corresponding information into the cell editor's validator
			if (cellEditor instanceof ModelTreeFolderResourceBundleStringPropertyCellEditor
					&& cellEditor.getValidator() instanceof ResourceBundleStringPropertyDialog.IValidatorInfoReceiver)
			{
				// The validator gets the name key provider, the document name and the selected
				// node, so it checks the new name against the folder being renamed.
				ResourceBundleStringPropertyDialog.IValidatorInfoReceiver validator =
					(ResourceBundleStringPropertyDialog.IValidatorInfoReceiver) cellEditor.getValidator();

				TreeSelection selection = (TreeSelection) mTreeViewer.getSelection();
				Object selectedTreeNode = selection.getFirstElement();
				validator.setInfo(mNameTranslationKeyProvider, mEditor.getDocumentName(),
						selectedTreeNode, null);
			}

			// The flag is true only during editElement, which calls canModify while starting the
			// editor; resetting it right after keeps later clicks from opening name editing.
			mModifier.setModifiable(true);
			actViewer.editElement(getSelectedFolder(), COLUMN_FOLDER_NAME);
			mModifier.setModifiable(false);
		}
	}

	private class RefreshAction extends Action
	{
		@Override
		public void run()
		{
			try
			{
				// The editor reloads its document from the workspace first, then the viewer gets
				// the new document as input; a CoreException is logged and the viewer keeps its
				// old input.
				mEditor.refreshInputDocument();
				mTreeViewer.setInput(mEditor.getDocument());
			}
			catch (CoreException e)
			{
				SearchTreePlugin.logError(getClass(), Messages.getString("ModelTreePage.REFRESH_FAILED"),
						e);
			}
		}
	}

	private class AddAction extends Action
	{
		public AddAction(String text)
		{
			super(text);
		}

		@Override
		public void run()
		{
			IStatus status = null;

			// Always adds under mRoot, so a new folder is a top-level entry no matter which node
			// is selected.
			status = mOperations.doCreateFolderNodeAction(mRoot, mTreeViewer);

			handleActionResult(status);
		}
	}

	private class MoveUpAction extends Action
	{
		public MoveUpAction(String text)
		{
			super(text);
		}

		@Override
		public void run()
		{
			IStatus status = null;
			// Direction 0 asks doMoveFolderAction to move the selected folder up; MoveDownAction
			// passes 1.
			int direction = 0;
			status =
				mOperations.doMoveFolderAction(null, null, getSelectedFolder(), direction,
						mTreeViewer);

			handleActionResult(status);
		}
	}

	private class MoveDownAction extends Action
	{
		public MoveDownAction(String text)
		{
			super(text);
		}

		@Override
		public void run()
		{
			IStatus status = null;
			int direction = 1;
			status =
				mOperations.doMoveFolderAction(null, null, getSelectedFolder(), direction,
						mTreeViewer);

			handleActionResult(status);
		}
	}
}
