/*
 * Edits the rules node of an insertion-point document inside a bordered SWT composite. A tree on
 * the left shows the rules node and its visible children, and selecting one swaps the right-hand
 * area between three panels: rule settings, an allowed-models list and a model query designer. The
 * edits made here, including checkbox, combo, description and model list changes, are passed to a
 * shared InsertionPointUndoRedoOperations object rather than written to the nodes directly. The
 * sort mode and sash weights are kept in the plugin preference store under keys prefixed with the
 * class name. The constructor runs in a fixed order: it finds or creates the child nodes, then
 * builds the operations object, then the panels, then the initial selection.
 */
package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyCellEditor;
import de.dorrevia.mtext.workbench.searchtree.Localizator;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;
import de.dorrevia.mtext.workbench.searchtree.editor.CommonTreeEditorUndoRedoOperations.NodeProperty;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeQueryRootNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;
import de.dorrevia.mtext.workbench.searchtree.modeltree.SearchQueryDesignPanel;

import java.text.Collator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class InsertionPointEditorPage extends Composite {

	/**
	 * Key suffixes only; getPreferenceKey prefixes them with the class name before they reach the
	 * preference store.
	 */
	private static final String SORT_MODE = "IPEsortMode";

	private static final String LEFT_SASH_WEIGHT = "IPEleftSashWeight";

	private static final String RIGHT_SASH_WEIGHT = "IPErightSashWeight";

	/**
	 * Wizard offered by the add dialog when MODEL is the only resource type, or when the product
	 * perspective is active.
	 */
	private static final String MODEL_WIZARD_ID = "de.dorrevia.tools.mtext.modeldesigner.wizards.ModelDesignerNewWizard";

	/**
	 * Keys for mTableActionsMap and mTableButtonsMap; SORT_ACTION has no toolbar button and runs
	 * from column header clicks or once at startup.
	 */
	private enum Actions {
		ADD_ACTION, REMOVE_ACTION, SORT_ACTION
	};

	/**
	 * Constant names are stored in preferences and read back with valueOf, so renaming a constant
	 * makes a stored value throw IllegalArgumentException on the next open.
	 */
	private enum SortMode {
		NONE, NAME_ASC, NAME_DESC, PRJ_ASC, PRJ_DESC;

		/**
		 * Cycles a column's modes from ascending to descending to NONE; NONE and unknown values
		 * come back unchanged, and SortAction.run picks the ascending mode when a new column is
		 * clicked. Example: NAME_ASC gives NAME_DESC, then NONE.
		 */
		public static SortMode getNextSortMode(final SortMode sortMode) {
			switch (sortMode) {
			case NAME_ASC:
				return NAME_DESC;
			case NAME_DESC:
				return NONE;
			case PRJ_ASC:
				return PRJ_DESC;
			case PRJ_DESC:
				return NONE;
			default:
				break;
			}
			return sortMode;
		}
	}

	/**
	 * Filled by createTableActions; button listeners look actions up here when clicked, not when
	 * the button is created.
	 */
	private HashMap<Actions, IAction> mTableActionsMap;
	/**
	 * Holds only the add and remove toolbar items.
	 */
	private HashMap<Actions, ToolItem> mTableButtonsMap;

	/**
	 * Field initialisers run after the Composite constructor, so getDisplay() is already valid
	 * here; the toolkit is disposed in dispose().
	 */
	private FormToolkit mFormToolkit = new FormToolkit(getDisplay());

	private SashForm mSashForm;
	private InsertionPointEditor mEditor;
	/**
	 * Document node from the editor; its first child is expected to be the rules node.
	 */
	private TreeNode mRoot;
	private InsertionPointRulesNode mRulesNode;
	private InsertionPointDescriptionNode mDescriptionNode;
	private ModelListNode mModelListNode;
	private ModelTreeQueryRootNode mQueryNode;
	private TreeViewer mTreeViewer;
	private TreeViewer mTableViewer;
	private InsertionPointUndoRedoOperations mOperations;
	private SearchQueryDesignPanel mQueryDesign;
	private Composite mEditAreaRulesComposite;
	private Composite mEditAreaListComposite;
	private Composite mEditAreaQueryComposite;
	private ResourceBundleStringPropertyCellEditor mDescriptionEditor;
	/**
	 * Current sort state, shared by SortAction, its comparator and dispose(); the comparator reads
	 * this field at each compare, so changing it changes the order at the next refresh.
	 */
	private SortMode mLastSortMode;

	private Localizator mLocalizator;

	/**
	 * @param parent
	 * @param editor
	 */
	public InsertionPointEditorPage(final Composite parent,
			final InsertionPointEditor editor) {
		super(parent, SWT.BORDER);
		mFormToolkit.setBorderStyle(SWT.BORDER);
		mFormToolkit.adapt(this, false, false);
		// The parent is adapted too, so it gets the toolkit's form colours as well.
		mFormToolkit.adapt(parent, false, false);
		mLocalizator = SearchTreePlugin.getDefault().getLocalizator();
		setLayout(new GridLayout(1, false));

		createTitleBar(this, Messages
				.getString("InsertionPointEditorPage.INSERTION_POINT_RULE_EDITOR"),
				true);

		mSashForm = new SashForm(this, SWT.HORIZONTAL | SWT.SMOOTH);
		mFormToolkit.adapt(mSashForm, false, false);
		GridData gridData = new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		mSashForm.setLayoutData(gridData);

		mEditor = editor;
		// Precondition: the document's first child must be an InsertionPointRulesNode; otherwise
		// mRulesNode stays null and the loop below throws NullPointerException.
		mRoot = mEditor.getDocument();
		TreeNode firstChild = mRoot.getFirstChild();
		if (firstChild instanceof InsertionPointRulesNode) {
			mRulesNode = (InsertionPointRulesNode) firstChild;
		}
		// Picks the special children by type; if a type appears more than once, the last one found
		// wins.
		for (int i = 0; i < mRulesNode.getChildCount(); i++) {
			TreeNode node = mRulesNode.getChild(i);
			switch (node.getType()) {
			case description:
				mDescriptionNode = (InsertionPointDescriptionNode) node;
				break;
			case modelQuery:
				mQueryNode = (ModelTreeQueryRootNode) node;
				break;
			case modelList:
				mModelListNode = (ModelListNode) node;
				break;
			default:
				break;
			}
		}
		// Missing children are created and appended, so after this block each panel has a node to
		// edit and the rules node has at least three children.
		if (mDescriptionNode == null) {
			mDescriptionNode = new InsertionPointDescriptionNode(
					NodeType.description, "");
			mRulesNode.appendChild(mDescriptionNode);
		}
		if (mQueryNode == null) {
			mQueryNode = new ModelTreeQueryRootNode(NodeType.modelQuery, null,
					null);
			mRulesNode.appendChild(mQueryNode);
		}
		if (mModelListNode == null) {
			mModelListNode = new ModelListNode(NodeType.modelList, null, null);
			mRulesNode.appendChild(mModelListNode);
		}

		// Built only after the nodes exist, because every panel created below passes edits to this
		// object.
		mOperations = new InsertionPointUndoRedoOperations(editor, mRoot,
				mEditor.getInputFile());

		IPreferenceStore prefs = SearchTreePlugin.getDefault()
				.getPreferenceStore();
		// An empty string means no stored value, giving NONE; a stored value is upper-cased before
		// valueOf.
		String lastSortModeString = prefs.getString(getPreferenceKey(SORT_MODE));
		if (lastSortModeString != null && lastSortModeString.length() > 0) {
			mLastSortMode = SortMode.valueOf(lastSortModeString.toUpperCase());
		} else {
			mLastSortMode = SortMode.NONE;
		}

		// The tree area is created first and so becomes the left pane, which matches index 0 of
		// the stored sash weights.
		createTreeArea(mSashForm);
		createEditArea(mSashForm);

		// getInt returns 0 for a missing key, so a zero left weight means the sash keeps its
		// default split.
		int w1 = prefs.getInt(getPreferenceKey(LEFT_SASH_WEIGHT));
		if (w1 != 0) {
			int w2 = prefs.getInt(getPreferenceKey(RIGHT_SASH_WEIGHT));
			mSashForm.setWeights(new int[] { w1, w2 });
		}

		// Selecting from code does not send SWT selection events to the tree listener, so the
		// matching panel is shown explicitly.
		if (mRoot.getChildCount() > 0) {
			TreeNode child = mRoot.getChild(0);
			mTreeViewer.setSelection(new StructuredSelection(child));
			showEditAreaComposite(child.getType());
		}

		this.layout();
	}

	/**
	 * Called on every resize of the edit area, which includes sash drags; index 0 is the tree pane
	 * and index 1 the edit pane.
	 */
	private void storePreferences() {
		IPreferenceStore prefs = SearchTreePlugin.getDefault()
				.getPreferenceStore();
		int sashs[] = mSashForm.getWeights();
		prefs.setValue(getPreferenceKey(LEFT_SASH_WEIGHT), sashs[0]);
		prefs.setValue(getPreferenceKey(RIGHT_SASH_WEIGHT), sashs[1]);
	}

	/**
	 * Create title bar WITHOUT a toggle button and return it
	 * 
	 * @param parent
	 * @param text
	 * @param big
	 */
	private Section createTitleBar(final Composite parent, final String text,
			final boolean big) {

		Section result = mFormToolkit.createSection(parent,
				Section.TITLE_BAR);
		result.setText(text);
		if (big) {
			result.setFont(JFaceResources.getHeaderFont());
		}
		result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return result;
	}

	private void createTreeArea(final Composite parent) {
		Composite treeAreaComp = createComposite(parent, SWT.NONE, 1,
				GridData.FILL_BOTH);
		createTitleBar(treeAreaComp, Messages
				.getString("InsertionPointEditorPage.TREE_AREA_TITLE"), false);
		Composite treeComp = createComposite(treeAreaComp, SWT.NONE, 1,
				GridData.FILL_BOTH);
		createTreeViewer(treeComp);
	}

	/**
	 * All three panels are stacked in one single-column grid, and showEditAreaComposite keeps
	 * exactly one of them included in the layout.
	 */
	private void createEditArea(final Composite parent) {
		Composite editAreaComp = createComposite(parent, SWT.NONE, 1,
				GridData.FILL_BOTH);
		createTitleBar(editAreaComp, Messages
				.getString("InsertionPointEditorPage.EDIT_AREA_TITLE"), false);

		mEditAreaRulesComposite = createInsertionPointEditArea(editAreaComp);
		mEditAreaListComposite = createAllowedModelsListEditArea(editAreaComp);
		mEditAreaQueryComposite = createAllowedModelsQueryEditArea(editAreaComp);
		editAreaComp.addControlListener(new ControlListener() {
			public void controlResized(final ControlEvent e) {
				storePreferences();
			}

			public void controlMoved(final ControlEvent e) {
			}
		});
	}

	/**
	 * Label and control pairs in a two-column grid; each control sends its edit to mOperations for
	 * the rules node, which is mRoot.getFirstChild().
	 */
	private Composite createInsertionPointEditArea(final Composite parent) {
		Composite comp = createComposite(parent, SWT.NONE, 2, GridData.FILL_BOTH);

		Label label = new Label(comp, SWT.NONE);
		label.setText(Messages
				.getString("InsertionPointEditorPage.ALLOW_TEXT_INSERTION")
				+ ":");
		mFormToolkit.adapt(label, false, false);

		final Button allowTextButton = createCheckBoxButton(comp, Boolean
				.parseBoolean(mRulesNode.getAllowText()));
		// Passes the box's new checked state as the property value.
		allowTextButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(final SelectionEvent e) {
				mOperations.doCheckboxAction(allowTextButton, mRoot, mRoot
						.getFirstChild(), NodeProperty.allowtext,
						allowTextButton.getSelection(), null);
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});

		label = new Label(comp, SWT.NONE);
		label.setText(Messages
				.getString("InsertionPointEditorPage.ALLOW_MODEL_INSERTION")
				+ ":");
		mFormToolkit.adapt(label, false, false);

		final Button allowModelsButton = createCheckBoxButton(comp, Boolean
				.parseBoolean(mRulesNode.getAllowModels()));
		allowModelsButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(final SelectionEvent e) {
				mOperations.doCheckboxAction(allowModelsButton, mRoot, mRoot
						.getFirstChild(), NodeProperty.allowmodels,
						allowModelsButton.getSelection(), null);
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});
		
		label = new Label(comp, SWT.NONE);
		label.setText(Messages.getString("InsertionPointEditorPage.SHOW_SEARCH_TREE_CAPTION"));
		mFormToolkit.adapt(label, false, false);
		String[] values = new String[]{
			Messages.getString("InsertionPointEditorPage.SHOW_TREE_VALUE_DEFAULT"),
			Messages.getString("InsertionPointEditorPage.SHOW_TREE_VALUE_TRUE"),
			Messages.getString("InsertionPointEditorPage.SHOW_TREE_VALUE_FALSE")};
		
		// The initial index is the ordinal of getShowTree(), and the chosen index is sent back as
		// the value, so the three strings must stay in the same order as that enum's constants.
		final Combo showSearchTree = createCombo(comp, values, mRulesNode.getShowTree().ordinal());
		showSearchTree.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(final SelectionEvent e) {
				mOperations.doComboAction(showSearchTree, mRoot, mRoot.getFirstChild(), 
						NodeProperty.showModelSearchTree, showSearchTree.getSelectionIndex(), null);
			}
			
			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});

		label = new Label(comp, SWT.NONE);
		label.setText(Messages
				.getString("InsertionPointEditorPage.DESCRIPTION")
				+ ":");
		label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		mFormToolkit.adapt(label, false, false);

		// deactivate is overridden to do nothing, so the base deactivation is skipped and the
		// editor stays in the panel as a permanent form field.
		mDescriptionEditor = new ResourceBundleStringPropertyCellEditor(comp, SWT.BORDER,
				null, new DescriptionTranslationHelper(), false) {

			@Override
			public void deactivate() {
			}
		};

		Control descriptionField = mDescriptionEditor.getControl();
		descriptionField.setVisible(true);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		descriptionField.setLayoutData(gd);
		// The value is set before the modify listener is added, so loading the description does
		// not produce an undoable edit.
		mDescriptionEditor.setValue(getInsertionPointDescription());
		mDescriptionEditor.getTextControl().addModifyListener(new ModifyListener() {

			public void modifyText(final ModifyEvent e) {
				// A null editor value is stored as an empty description.
				String value = mDescriptionEditor.getValue() != null ? mDescriptionEditor.getValue().toString() : "";
				mOperations.doModifyTextAction(mDescriptionEditor, mRoot, 
						mDescriptionNode, NodeProperty.description, value);
			}});
		((GridData) comp.getLayoutData()).exclude = true;
		mFormToolkit.adapt(mDescriptionEditor.getTextControl(), true, true);

		comp.setVisible(false);
		return comp;
	}

	public String getInsertionPointDescription() {
		return mDescriptionNode.getDescription();
	}
	
	/**
	 * Toolbar above the model table. The creation order matters: the viewer must exist before the
	 * actions and buttons, and the actions before the startup sort below runs.
	 */
	private Composite createAllowedModelsListEditArea(final Composite parent) {

		Composite comp = createComposite(parent, SWT.NONE, 1, GridData.FILL_BOTH);

		ToolBar buttonsComp = new ToolBar(comp, SWT.NONE);
		mFormToolkit.adapt(buttonsComp, false, false);

		Composite tableComp = createComposite(comp, SWT.NONE, 1, GridData.FILL_BOTH);
		GridLayout layout = (GridLayout) tableComp.getLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		createTableViewer(tableComp);
		createTableActions();
		createTableButtons(buttonsComp);
		// At startup mSortColumn is still -1, so run() leaves the restored mode unchanged and only
		// applies its comparator and header marker.
		if (mLastSortMode != null && !mLastSortMode.equals(SortMode.NONE)) {
			mTableActionsMap.get(Actions.SORT_ACTION).run();
		}
		((GridData) comp.getLayoutData()).exclude = true;
		comp.setVisible(false);
		return comp;
	}

	private void createTableActions() {
		mTableActionsMap = new HashMap<Actions, IAction>();
		mTableActionsMap.put(Actions.ADD_ACTION, new AddAction(Messages
				.getString("InsertionPointEditorPage.ADD_MODEL")));
		mTableActionsMap.put(Actions.REMOVE_ACTION, new DeleteAction(Messages
				.getString("InsertionPointEditorPage.REMOVE_MODEL")));
		mTableActionsMap.put(Actions.SORT_ACTION, new SortAction());
	}

	private void createTableButtons(final ToolBar parent) {
		mTableButtonsMap = new HashMap<Actions, ToolItem>();
		mTableButtonsMap.put(Actions.ADD_ACTION, createAddButton(parent,
				mTableViewer));
		mTableButtonsMap.put(Actions.REMOVE_ACTION, createRemoveButton(parent,
				mTableViewer));
	}

	/**
	 * Starts disabled; the table selection listener enables it when at least one row is selected.
	 */
	private ToolItem createRemoveButton(final ToolBar parent,
			final TreeViewer viewer) {
		ToolItem remButton = createButton(parent, Actions.REMOVE_ACTION,
				Messages
						.getString("InsertionPointEditorPage.REMOVE_MODEL"));
		remButton.setEnabled(false);
		return remButton;
	}

	private ToolItem createButton(final ToolBar parent, final Actions action,
			final String toolTip) {
		return createButton(parent, action, toolTip, SWT.PUSH);
	}

	/**
	 * The image is created for this item alone, so it is disposed together with the item. A
	 * default selection is handled the same way as a plain click.
	 */
	private ToolItem createButton(final ToolBar parent, final Actions action,
			final String toolTip, final int style) {
		ToolItem result = new ToolItem(parent, style);
		result.setToolTipText(toolTip);
		final Image image = getButtonImage(action);
		result.setImage(image);
		if (image != null) {
			result.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(final DisposeEvent e) {
					image.dispose();
				}
			});
		}
		result.addSelectionListener(new SelectionListener() {

			public void widgetSelected(final SelectionEvent e) {
				IAction a = mTableActionsMap.get(action);
				if (a != null) {
					a.run();
				}
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
				widgetSelected(e);
			}
		});
		return result;
	}

	/**
	 * Builds icon keys such as "ac_ADD_NODE"; SORT_ACTION gets no image and returns null.
	 */
	private Image getButtonImage(final Actions action) {
		String actionID = null;
		switch (action) {
		case ADD_ACTION:
			actionID = "ADD_NODE";
			break;
		case REMOVE_ACTION:
			actionID = "REMOVE_NODE";
			break;
		default:
			return null;
		}
		ImageDescriptor desc = mLocalizator.getSmallIcon("ac_" + actionID);
		return desc.createImage(getDisplay());
	}

	private ToolItem createAddButton(final ToolBar parent,
			final TreeViewer viewer) {
		return createButton(parent, Actions.ADD_ACTION, Messages
				.getString("InsertionPointEditorPage.ADD_MODEL"));
	}

	/**
	 * Input is the model list node; clicking header 0 sorts by name and header 1 by project, and
	 * repeated clicks cycle through the modes.
	 */
	private void createTableViewer(final Composite parent) {
		mTableViewer = new ModelListTableViewer(parent, SWT.MULTI | SWT.V_SCROLL
				| SWT.BORDER | SWT.FULL_SELECTION, mEditor);
		mTableViewer.setInput(mModelListNode);
		mTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(final SelectionChangedEvent event) {
				mTableButtonsMap.get(Actions.REMOVE_ACTION).setEnabled(
						!mTableViewer.getSelection().isEmpty());
			}
		});
		mTableViewer.getTree().getColumn(0).addSelectionListener(new SelectionListener() {

			public void widgetSelected(final SelectionEvent e) {
				SortAction a = (SortAction) mTableActionsMap.get(Actions.SORT_ACTION);
				if (a != null) {
					a.setSortColumn(0);
					a.run();
				}
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});
		mTableViewer.getTree().getColumn(1).addSelectionListener(new SelectionListener() {

			public void widgetSelected(final SelectionEvent e) {
				SortAction a = (SortAction) mTableActionsMap.get(Actions.SORT_ACTION);
				if (a != null) {
					a.setSortColumn(1);
					a.run();
				}
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});
	}

	/**
	 * The designer receives mOperations, so query edits go through the same undo path; margins are
	 * zeroed so it lines up with the other panels.
	 */
	private Composite createAllowedModelsQueryEditArea(final Composite parent) {
		Composite comp = createComposite(parent, SWT.NONE, 1, GridData.FILL_BOTH);
		mQueryDesign = new SearchQueryDesignPanel(comp, SWT.NONE, mOperations, false, ResourceType.MODEL);
		GridLayout layout = (GridLayout) mQueryDesign.getLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mQueryDesign.setLayoutData(new GridData(GridData.FILL_BOTH));
		((GridData) comp.getLayoutData()).exclude = true;
		comp.setVisible(false);
		mQueryDesign.setInput(mEditor.getInputFile(), mQueryNode);
		return comp;
	}

	/**
	 * Each checkbox fills one grid column and is adapted to the toolkit.
	 */
	private Button createCheckBoxButton(final Composite parent,
			final boolean selected) {
		Button checkBox = new Button(parent, SWT.CHECK);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		checkBox.setLayoutData(gd);
		checkBox.setSelection(selected);
		mFormToolkit.adapt(checkBox, true, true);
		return checkBox;
	}

	/**
	 * Read-only combo, so only the given items can be chosen; selected is an index into values.
	 */
	private Combo createCombo(final Composite parent,
			final String[] values, final int selected) {
		Combo checkBox = new Combo(parent, SWT.READ_ONLY);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		checkBox.setLayoutData(gd);
		checkBox.setItems(values);
		checkBox.select(selected);
		mFormToolkit.adapt(checkBox, true, true);
		return checkBox;
	}

	/**
	 * Single selection, so the listener sees at most one node; the whole tree is expanded once its
	 * input is set.
	 */
	private void createTreeViewer(final Composite parent) {
		mTreeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

		Tree tree = mTreeViewer.getTree();
		GridData tgd = new GridData(GridData.FILL_BOTH);
		tgd.grabExcessVerticalSpace = true;
		tgd.grabExcessHorizontalSpace = true;
		
		tree.setLayoutData(tgd);
		tree.addSelectionListener(new SelectionListener() {

			// A selection of exactly one node shows that node type's panel; anything else hides
			// all panels.
			public void widgetSelected(final SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) mTreeViewer
						.getSelection();
				if (selection.size() == 1) {
					Object o = selection.getFirstElement();
					TreeNode node = (TreeNode) o;
					showEditAreaComposite(node.getType());
				} else {
					showEditAreaComposite(null);
				}
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});

		mTreeViewer.setContentProvider(new TreeViewerContentProvider());
		mTreeViewer.setLabelProvider(new TreeViewerLabelProvider());
		mTreeViewer.setInput(mRoot);
		mTreeViewer.expandAll();

	}

	/**
	 * Visibility and GridData.exclude are changed together so that hidden panels take no space;
	 * the parent is laid out again at the end. Example: a modelList node shows only the list
	 * panel, while null or any other type hides all three.
	 */
	private void showEditAreaComposite(final NodeType type) {
		if (type == null) {
			// no single node selected: hide all edit areas
			mEditAreaRulesComposite.setVisible(false);
			((GridData) mEditAreaRulesComposite.getLayoutData()).exclude = true;
			mEditAreaQueryComposite.setVisible(false);
			((GridData) mEditAreaQueryComposite.getLayoutData()).exclude = true;
			mEditAreaListComposite.setVisible(false);
			((GridData) mEditAreaListComposite.getLayoutData()).exclude = true;
			mEditAreaQueryComposite.getParent().layout();
			return;
		}
		switch (type) {
		case rules:
			mEditAreaRulesComposite.setVisible(true);
			((GridData) mEditAreaRulesComposite.getLayoutData()).exclude = false;
			mEditAreaQueryComposite.setVisible(false);
			((GridData) mEditAreaQueryComposite.getLayoutData()).exclude = true;
			mEditAreaListComposite.setVisible(false);
			((GridData) mEditAreaListComposite.getLayoutData()).exclude = true;
			break;
		case modelQuery:
			mEditAreaRulesComposite.setVisible(false);
			((GridData) mEditAreaRulesComposite.getLayoutData()).exclude = true;
			mEditAreaQueryComposite.setVisible(true);
			((GridData) mEditAreaQueryComposite.getLayoutData()).exclude = false;
			mEditAreaListComposite.setVisible(false);
			((GridData) mEditAreaListComposite.getLayoutData()).exclude = true;
			break;
		case modelList:
			mEditAreaRulesComposite.setVisible(false);
			((GridData) mEditAreaRulesComposite.getLayoutData()).exclude = true;
			mEditAreaQueryComposite.setVisible(false);
			((GridData) mEditAreaQueryComposite.getLayoutData()).exclude = true;
			mEditAreaListComposite.setVisible(true);
			((GridData) mEditAreaListComposite.getLayoutData()).exclude = false;
			break;
		default:
			mEditAreaRulesComposite.setVisible(false);
			((GridData) mEditAreaRulesComposite.getLayoutData()).exclude = true;
			mEditAreaQueryComposite.setVisible(false);
			((GridData) mEditAreaQueryComposite.getLayoutData()).exclude = true;
			mEditAreaListComposite.setVisible(false);
			((GridData) mEditAreaListComposite.getLayoutData()).exclude = true;
			break;
		}
		mEditAreaQueryComposite.getParent().layout();
	}

	/**
	 * Create a composite that uses a grid data layout and adapt it to the
	 * FormToolkit.
	 * 
	 * @param parent
	 * @param style
	 * @param columns
	 *            number of columns
	 * @param gridStyle
	 *            style flag for GridData
	 * @return the composite
	 */
	private Composite createComposite(final Composite parent, final int style,
			final int columns, final int gridStyle) {

		Composite composite = new Composite(parent, style);
		mFormToolkit.adapt(composite, false, false);
		GridLayout layout = new GridLayout(columns, false);
		composite.setLayout(layout);
		GridData gd = new GridData(gridStyle);
		composite.setLayoutData(gd);
		return composite;
	}

	/**
	 * Example: SORT_MODE becomes the fully qualified class name followed by ".IPEsortMode".
	 */
	private String getPreferenceKey(final String keyName) {
		return getClass().getName() + "." + keyName;
	}

	/**
	 * Copies the table selection into a TreeNode array; an empty selection gives an empty array.
	 */
	private TreeNode[] getSelectedModels() {
		IStructuredSelection selection = (IStructuredSelection) mTableViewer
				.getSelection();
		TreeNode[] result = new TreeNode[selection.size()];
		Object[] selected = selection.toArray();
		for (int i = 0; i < result.length; i++) {
			result[i] = (TreeNode) selected[i];
		}
		return result;
	}

	/**
	 * Logs only ERROR-severity statuses; a null status, such as from a cancelled dialog, is
	 * ignored.
	 */
	private void handleActionResult(final IStatus status) {
		if (status != null && status.matches(IStatus.ERROR)) {
			SearchTreePlugin.logError(getClass(), status.getMessage(), status
					.getException());
		}
	}

	/**
	 * Returns the same DeleteAction instance that the remove toolbar button runs.
	 */
	protected IAction getDeleteModelAction() {
		return mTableActionsMap.get(Actions.REMOVE_ACTION);
	}

	/**
	 * The document node shows only its first child, the rules node, and the rules node shows all
	 * of its children except the first. Example: three children give an array of the second and
	 * third. Because the constructor guarantees at least three children, the array size here is at
	 * least two.
	 */
	private class TreeViewerContentProvider implements
			IStructuredContentProvider, ITreeContentProvider {

		public Object[] getElements(final Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
		}

		public void inputChanged(final Viewer viewer, final Object oldInput,
				final Object newInput) {
		}

		public Object[] getChildren(final Object parentElement) {
			if (parentElement != null && parentElement instanceof TreeNode) {
				TreeNode node = (TreeNode) parentElement;
				switch (node.getType()) {
				case document:
					return new TreeNode[] { node.getFirstChild() };
				case rules:
					// the first child of the rules node is not shown
					TreeNode[] result = new TreeNode[node.getChildCount() - 1];
					for (int i = 0; i < node.getChildCount() - 1; i++) {
						result[i] = node.getChild(i + 1);
					}
					return result;
				default:
					return null;
				}
			}
			return null;
		}

		public Object getParent(final Object element) {
			if (element != null && element instanceof TreeNode) {
				TreeNode node = (TreeNode) element;
				return node.getParentNode();
			}
			return null;
		}

		public boolean hasChildren(final Object element) {
			if (element != null && element instanceof TreeNode) {
				TreeNode node = (TreeNode) element;
				return node.hasChildren();
			}
			return false;
		}

	}

	/**
	 * The three known node types get fixed localized captions; other nodes show their own name,
	 * and non-nodes show "UNKNOWN".
	 */
	private class TreeViewerLabelProvider extends BaseLabelProvider implements
			ILabelProvider {

		public Image getImage(final Object element) {
			return null;
		}

		public String getText(final Object element) {
			if (element instanceof TreeNode) {
				TreeNode node = (TreeNode) element;
				switch (node.getType()) {
				case rules:
					return Messages
							.getString("InsertionPointEditorPage.ROOT_NODE_NAME");
				case modelQuery:
					return Messages
					.getString("InsertionPointEditorPage.MODEL_QUERY_NODE_NAME");
				case modelList:
					return Messages
					.getString("InsertionPointEditorPage.MODEL_LIST_NODE_NAME");
				default:
					return ((TreeNode) element).getName();
				}
			}
			return "UNKNOWN";
		}
	}

	/**
	 * Forwards the document name to the description editor.
	 */
	void setInputName(final DocumentName name) {
		mDescriptionEditor.setModelName(name);
	}

	/**
	 * Opens a workspace file dialog filtered to the plugin's workbench resource types, turns the
	 * chosen files into model names, drops names already in the list and adds the rest through
	 * mOperations.
	 */
	private class AddAction extends Action {
		private static final String TONIC_MODEL_WIZARD_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.TonicModelWizard";

		/**
		 * @param text
		 */
		public AddAction(final String text) {
			super(text);
		}

		/**
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
			IStatus status = null;
			WorkbenchResourceType[] resourceTypes = SearchTreePlugin.getWorkbenchResourceTypes(true).toArray(new WorkbenchResourceType[0]);
			ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(
					mEditor.getProject(), null, resourceTypes);
			String wizardId = null;
			// Exactly one resource type selects the wizard by type; otherwise the active
			// perspective id decides, and with no match wizardId stays null.
			if (resourceTypes.length == 1) {
				if (WorkbenchResourceType.MODEL == resourceTypes[0]) {
					wizardId = MODEL_WIZARD_ID;
				} else if (WorkbenchResourceType.TONIC_MODEL == resourceTypes[0]) {
					wizardId = TONIC_MODEL_WIZARD_ID;
				}
			} else {
			    IWorkbench wb = PlatformUI.getWorkbench();
			    IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
			    IWorkbenchPage page = win.getActivePage();
			    IPerspectiveDescriptor perspective = page.getPerspective();
			    if (perspective.getId() != null && perspective.getId().contains("tonic")) {
			    	wizardId = TONIC_MODEL_WIZARD_ID;
			    } else if ("de.dorrevia.mtext.workbench.product.perspective".equals(perspective.getId())) {
			    	wizardId = MODEL_WIZARD_ID;
			    }
			}
			WorkspaceFileDialog wsDialog = new WorkspaceFileDialog(
					getShell(), filter, "", false, true, wizardId);

			if (wsDialog.open() == WorkspaceFileDialog.OK) {
				Object[] selection = wsDialog.getResult();
				Set<String> modelNames = new TreeSet<String>();
				for (int i = 0; i < selection.length; i++) {
					IFile selectedFile = (IFile) selection[i];
					String name;
					// Files with a "model" extension, in any case, are named by project-relative
					// path and others by file name only. Example: /p/sub/a.model becomes
					// "sub/a.model".
					if ("model".equalsIgnoreCase(selectedFile
							.getFileExtension())) {
						name = selectedFile.getProjectRelativePath()
								.toString();
					} else {
						name = selectedFile.getName();
					}
					// Names already listed are skipped, and the TreeSet removes duplicates within
					// the selection and sorts them, so the set may be empty here.
					if (!mModelListNode.containsModel(name)) {
						modelNames.add(name);
					}
				}
				status = mOperations.doAddModelsAction(modelNames,
						mModelListNode, mTableViewer);
			}
			// status stays null when the dialog is cancelled, and nothing is logged then.
			handleActionResult(status);
		}
	}

	private class DeleteAction extends Action {

		/**
		 * @param text
		 */
		public DeleteAction(final String text) {
			super(text);
		}

		/**
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
			// Removes every selected table row through mOperations.
			IStatus status = mOperations.doRemoveModelsAction(
					getSelectedModels(), mModelListNode, mTableViewer);
			handleActionResult(status);
		}
	}

	private class SortAction extends Action {
		/**
		 * Collator
		 */
		final Collator mCollator = Collator.getInstance();

		/**
		 * Column that was clicked last
		 */
		private int mSortColumn = -1;

		public void setSortColumn(final int sortColumn) {
			mSortColumn = sortColumn;
		}

		/**
		 * @see org.eclipse.jface.action.IAction#run()
		 */
		@Override
		public void run() {
			// Example: from NONE, clicking header 0 gives NAME_ASC, then NAME_DESC, then NONE;
			// clicking header 1 while in NAME_DESC jumps to PRJ_ASC.
			if (mSortColumn == 0) {
				switch (mLastSortMode) {
				case NAME_ASC:
				case NAME_DESC:
					mLastSortMode = SortMode.getNextSortMode(mLastSortMode);
					break;
				default:
					mLastSortMode = SortMode.NAME_ASC;
					break;
				}
			} else if (mSortColumn == 1) {
				switch (mLastSortMode) {
				case PRJ_ASC:
				case PRJ_DESC:
					mLastSortMode = SortMode.getNextSortMode(mLastSortMode);
					break;
				default:
					mLastSortMode = SortMode.PRJ_ASC;
					break;
				}
			}

			if (mLastSortMode != null) {
				// In NONE every pair compares as 0, and because the viewer's sort is stable, the
				// rows keep their model order.
				ViewerComparator comparator = new ViewerComparator() {

					@Override
					public int compare(final Viewer viewer, final Object e1,
							final Object e2) {
						if (e1 instanceof TreeNode && e2 instanceof TreeNode) {
							TreeNode o1 = (TreeNode) e1;
							TreeNode o2 = (TreeNode) e2;
							switch (mLastSortMode) {
							case NAME_ASC:
								return mCollator.compare(o1.getName(), o2
										.getName());
							case NAME_DESC:
								return -mCollator.compare(o1.getName(), o2
										.getName());
							// Each comparison resolves both project names through findFile; names
							// that are not found compare as the localized not-found text.
							case PRJ_ASC:
								return mCollator.compare(
										getProjectName(o1.getName()),
										getProjectName(o2.getName()));
							case PRJ_DESC:
								return -mCollator.compare(
										getProjectName(o1.getName()),
										getProjectName(o2.getName()));
							default:
								return 0;
							}
						}
						return 0;
					}
				};
				mTableViewer.setComparator(comparator);
				applySortingToHeader();
				// Refresh re-sorts the rows with the new comparator.
				mTableViewer.refresh();
			}
		}

		/**
		 * Marks the sort column and direction in the table header.
		 */
		private void applySortingToHeader() {
			// Splits the mode name, for example "NAME_DESC" into "NAME" and "DESC". The first part
			// picks the column and the second the arrow. NONE splits to a single part, matches no
			// column and clears the marker; sortParts[1] is read only when a column was found.
			String[] sortParts = mLastSortMode.toString().split("_");
			TreeColumn column = null;
			if (SortMode.NAME_ASC.toString().startsWith(sortParts[0])) {
				column = mTableViewer.getTree().getColumn(0);
			} else if (SortMode.PRJ_ASC.toString().startsWith(sortParts[0])) {
				column = mTableViewer.getTree().getColumn(1);
			}
			mTableViewer.getTree().setSortColumn(column);
			if (column != null) {
				if (SortMode.NAME_ASC.toString().endsWith(sortParts[1])) {
					mTableViewer.getTree().setSortDirection(SWT.UP);
				} else if (SortMode.NAME_DESC.toString().endsWith(sortParts[1])) {
					mTableViewer.getTree().setSortDirection(SWT.DOWN);
				}
			}
		}

		/**
		 * @param resourceName
		 * @return the name of the project containing the resource
		 */
		private String getProjectName(final String resourceName) {
			// Returns the project of the resolved file, or the not-found text when findFile
			// returns null.
			IResource resource = mEditor.findFile(resourceName);
			return resource == null ? Messages
					.getString("ModelListTableViewer.NOT_FOUND") : resource
					.getProject().getName();
		}
	}

	@Override
	public void dispose() {
		// The sort mode is saved on disposal, while sash weights are saved on each resize instead.
		if (mLastSortMode != null) {
			IPreferenceStore prefs = SearchTreePlugin.getDefault()
					.getPreferenceStore();
			prefs.setValue(getPreferenceKey(SORT_MODE), mLastSortMode
					.toString().toUpperCase());
		}
		super.dispose();
		// The toolkit is disposed only after the widgets it adapted have been disposed.
		mFormToolkit.dispose();
	}

	/**
	 * Connects the description editor to the description node: it reads the node directly and
	 * writes through mOperations. getCurrentLocale returns null.
	 */
	private class DescriptionTranslationHelper implements
			IResourceBundleStringEditorHelper {

		@Override
		public String getFreeTranslationResourceKey() {
			return InsertionPointEditor.getFreeTanslationResourceKey();
		}

		@Override
		public void setDefaultLanguageValue(final String value) {
			// Default-language edits made through the editor go through the same undoable path as
			// typing in the field.
			mOperations.doModifyTextAction(mDescriptionEditor, mRoot,
					mDescriptionNode, 
					NodeProperty.description, value);
		}

		@Override
		public String getDefaultLanguageValue() {
			return mDescriptionNode.getDescription();
		}

		@Override
		public Locale getCurrentLocale() {
			return null;
		}

		@Override
		public List<Locale> getAvailableTranslations(final DocumentName documentName) throws CoreException {
			return mEditor.getConnectedTranslations(documentName);
		}
	}
}
