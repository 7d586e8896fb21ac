/*
 * Edits a search tree in two panes: a folder tree on the left and, on the right, the content of
 * the selected folder. The right pane shows either a manual model table or the query and virtual
 * tree design panels, depending on whether the folder's model list is a virtual search node.
 * Selecting a folder runs updateFolderContentsEditor, which loads mModelFile and mModelsDocument.
 * Actions, buttons and drag-and-drop then read these shared fields and pass them to mOperations.
 * mOperations applies each change either at once through a do* call, or as queued add* steps that
 * a later execute() runs together. After each selection change, updateActions recomputes what is
 * enabled, and the sash weights are saved in the plugin preference store.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDialog.IValidatorInfoReceiver;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;
import de.dorrevia.mtext.workbench.searchtree.Localizator;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;
import de.dorrevia.mtext.workbench.searchtree.editor.CommonTreeEditorUndoRedoOperations.NodeProperty;
import de.dorrevia.mtext.workbench.searchtree.editor.ModelListTableViewer;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeEditor.SortOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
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
import org.eclipse.ui.internal.Workbench;
import org.w3c.dom.Document;

/**
 * The model tree page showing the folders and their contained models in a tree and a table viewer.
 */
public class ModelTreePage extends Composite implements IModelTreeDNDResultListener, IModelTreePageActions {

    /**
     * Key suffix for the folder tree's sash weight; getPreferenceKey prefixes it, the constructor
     * reads it and storePreferences writes it.
     */
    private static final String RIGHT_SASH_WEIGHT = "rightSashWeight";

    private static final String LEFT_SASH_WEIGHT = "leftSashWeight";


    /**
     * Node types that can be the root of a search query.
     */
    private static final HashSet<NodeType> QUERY_ROOT_NODE_TYPES = new HashSet<>();
    static {
        QUERY_ROOT_NODE_TYPES.add(NodeType.query);
        QUERY_ROOT_NODE_TYPES.add(NodeType.modelQuery);
    }

    /**
     * Column indices for the label provider; they must match the order of the TreeColumns made in
     * createTreeViewer (name first, description second) and the order of the cell editors and
     * treeColumnProperties.
     */
    private static final int COLUMN_FOLDER_NAME = 0;

    private static final int COLUMN_FOLDER_DESCRIPTION = 1;

	/**
	 * Supplies the toolbar icons that getButtonImage looks up.
	 */
	private Localizator mLocalizator;

    private ModelTreeEditor mEditor;

    /**
     * Left-hand folder tree; single selection, so getSelectedFolder can take the first element.
     */
    private TreeViewer mTreeViewer;

    /**
     * Right-hand model list, a ModelListTableViewer; it is typed as TreeViewer so that actions and
     * getActiveViewer can handle both viewers alike and tell them apart by identity.
     */
    private TreeViewer mTableViewer;

    /**
     * Holder with a title bar around mQueryDesign; updateFolderContentsEditor also reads its
     * visibility as the mode currently on screen.
     */
    private Composite mQueryDesignArea;

    private SearchQueryDesignPanel mQueryDesign;

    private Composite mVirtualDesignArea;

    private VirtualTreeDesignPanel mVirtualDesign;

    private SashForm mSashForm;

    /**
     * Model list of the selected folder, loaded from mModelFile; null when no folder is selected,
     * and passed to nearly every list operation.
     */
    private ModelTreeNode mModelsDocument;

    /**
     * File holding the selected folder's model list, resolved from the folder node by
     * mOperations.getModelListFileFromNode.
     */
    private IFile mModelFile;

    /**
     * All changes to the tree and the model lists go through this object; do* calls act at once,
     * while add* calls queue steps until execute() runs them as one named operation.
     */
    private ModelTreeEditorUndoRedoOperations mOperations;

    /**
     * Check-style toolbar item; its check state means the folder is sorted alphabetically, and
     * SortAction branches on it.
     */
    private ToolItem mSortButton;

    /**
     * Cell modifier made in setTreeCellEditor; RenameAction turns name editing on only for the
     * length of its editElement call.
     */
    private IFolderCellModifier mModifier;

    private ModelTreeNodePropertyTranslationKeyProvider mNameTranslationKeyProvider;

    private ModelTreeNodePropertyTranslationKeyProvider mDescriptionTranslationKeyProvider;

    /**
     * Actions for the folder tree, keyed by Actions; the popup menu and toolbar buttons both run
     * these same instances.
     */
    private HashMap<Actions, IAction> mTreeActionsMap;

    private HashMap<Actions, IAction> mTableActionsMap;

    private HashMap<Actions, ToolItem> mTreeButtonsMap;

    /**
     * Toolbar items for the table; together with mTableActionsMap they let setTableActionEnabled
     * keep the menu entry and the button in step.
     */
    private HashMap<Actions, ToolItem> mTableButtonsMap;

    /**
     * Holder of the model table and its toolbar, shown only for manual lists.
     */
    private Composite mModelListDesignArea;

    private Composite mModelListDesign;

    /**
     * Selected if the folder contains a manual list instead of a virtual list.
     */
    private Button mManualListButton;

    /**
     * Selected if the folder contains a virtual (query) list.
     */
    private Button mQueryListButton;

    /**
     * Button to set a special virtual node to 'empty list'.
     */
    private Button mEmptyFolderButton;

    private FormToolkit mFormToolkit;

    /**
     * Forces the first updateFolderContentsEditor call to set the visibility of every right-hand
     * control, even when the mode matches the initial hidden state.
     */
    private boolean mFolderContentInit = true;

    private String getPreferenceKey(String keyName) {
        // Keys are prefixed with the runtime class name, for example
        // "de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreePage.leftSashWeight".
        return getClass().getName() + "." + keyName;
    }

    /**
     * Creates a new instance.
     *
     * @param parent parent composite
     * @param editor parent editor
     */
    public ModelTreePage(Composite parent, final ModelTreeEditor editor) {
        // SWT.BORDER draws a frame around the whole page.
        super(parent, SWT.BORDER);

        // Add drop target
        new DropTarget(this, DND.DROP_NONE);

		// One toolkit gives every control the forms look; it is disposed with the page by the
		// listener below.
		mFormToolkit = new FormToolkit(getDisplay());
		mFormToolkit.setBorderStyle(SWT.BORDER);
		mFormToolkit.adapt(this, false, false);
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                mFormToolkit.dispose();
            }
        });

        // The maps must exist before createTreeArea and createModelListArea fill them.
        this.mTreeActionsMap = new HashMap<>();
        this.mTableActionsMap = new HashMap<>();
        this.mTreeButtonsMap = new HashMap<>();
        this.mTableButtonsMap = new HashMap<>();

        // Taken before any buttons are made, since getButtonImage needs it.
        this.mLocalizator = SearchTreePlugin.getDefault().getLocalizator();

        // The grid has three columns, but the sash is its only child and fills the whole page.
        setLayout(new GridLayout(3, false));
        this.mSashForm = new SashForm(this, SWT.HORIZONTAL | SWT.SMOOTH);
        mFormToolkit.adapt(mSashForm, false, false);
        GridData gridData = new GridData(GridData.FILL_BOTH);

        this.mSashForm.setLayoutData(gridData);

        // mEditor must be set before mOperations, the key providers and both areas are created,
        // because all of them read it.
        this.mEditor = editor;
        this.mOperations = new ModelTreeEditorUndoRedoOperations(this.mEditor, this);

        // Supply translation keys for a folder's name and description; the cell editors use them,
        // and RenameAction also passes the name provider to the validator.
        this.mNameTranslationKeyProvider = new ModelTreeNodePropertyTranslationKeyProvider(mEditor, null, NodeProperty.name);
        this.mDescriptionTranslationKeyProvider = new ModelTreeNodePropertyTranslationKeyProvider(
                mEditor, null, NodeProperty.description);

        // The tree area is created first, so it is the sash's left child and weights[0] belongs to
        // it.
        createTreeArea(mSashForm);
        Composite modelArea = createModelListArea(mSashForm);

        // Restore Preferences
        IPreferenceStore prefs = SearchTreePlugin.getDefault().getPreferenceStore();
        // IPreferenceStore.getInt returns 0 for a missing key, so 0 means nothing is stored and
        // the SashForm keeps its default split; for example, stored weights 300 and 700 give a
        // 30/70 split.
        int w1 = prefs.getInt(getPreferenceKey(LEFT_SASH_WEIGHT));
        if (w1 != 0) {
            int w2 = prefs.getInt(getPreferenceKey(RIGHT_SASH_WEIGHT));
            this.mSashForm.setWeights(new int[] { w1, w2 });
        }

        // Store Preferences
        modelArea.addControlListener(new ControlListener() {
            @Override
            public void controlResized(ControlEvent e) {
                storePreferences();
            }

            @Override
            public void controlMoved(ControlEvent e) {
                // nothing to do
            }
        });

        // Wires drag and drop between the two viewers; the drop handler calls back into
        // eventOccured, isSupportedType and canDropResourcesTo on this page.
        new ModelTreeDND(mTreeViewer, mTableViewer, this);

        // The editor can name a folder id to open on; setInitialSelection matches it without
        // regard to case.
        String initialSelection = mEditor.getInitialSelection();
        if (initialSelection != null) {
            setInitialSelection(initialSelection);
        }

        // Sets enabled states for the selection as it stands before the root is selected.
        updateActions();

        // Selecting the document node fires the selection listener, so updateFolderContentsEditor
        // loads that node's list and lays out the right pane for the first time.
        ModelTreeNode root = mEditor.getDocument();
        mTreeViewer.setSelection(new StructuredSelection(root));
    }

    /**
     * Assumes the sash has exactly two children: index 0 is the folder tree and index 1 is the
     * folder content area.
     */
    private void storePreferences() {
        IPreferenceStore prefs = SearchTreePlugin.getDefault().getPreferenceStore();
        int[] weights = mSashForm.getWeights();
        prefs.setValue(getPreferenceKey(LEFT_SASH_WEIGHT), weights[0]);
        prefs.setValue(getPreferenceKey(RIGHT_SASH_WEIGHT), weights[1]);
    }

    /**
     * Creates the list of models in a folder.
     *
     * @param parent the parent composite
     *
     * @return the list area composite
     */
    private Composite createModelListArea(Composite parent) {
        // Stacks, top to bottom, a title, a row of list-type controls, the model table, the
        // virtual tree panel and the query panel; updateFolderContentsEditor later shows either
        // the table or the two panels.
        Composite result = createComposite(parent, SWT.NONE, 1, GridData.FILL_BOTH);
        createTitleBar(result, Messages.getString("ModelTreePage.FOLDER_CONTENT_TITLE"), Section.TITLE_BAR);
        // Zero top and bottom margin keeps the radio row tight under the title.
        Composite buttonPanel = createComposite(result, SWT.NONE, 1, GridData.FILL_HORIZONTAL);
        ((GridLayout)buttonPanel.getLayout()).marginHeight = 0;

        // Two radio types for selecting manual list or query design mode:
        createListTypeButtons(buttonPanel);
        createEmptyFolderButton(buttonPanel);

        createTableArea(result);

        createVirtualTreeDesignArea(result);
        createQueryDesignArea(result);
        result.layout();
        return result;
    }

    /**
     * Radio buttons start disabled; updateActions enables them once an editable folder is
     * selected.
     */
    private Button createRadioButton(Composite parent, String text, boolean selected) {
        Button result = new Button(parent, SWT.RADIO);
        mFormToolkit.adapt(result, false, false);
        result.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        result.setText(text);
        result.setSelection(selected);
        result.setEnabled(false);
        return result;
    }

    /**
     * The query button is created before the manual button and both start disabled; the manual one
     * starts selected.
     */
    private void createListTypeButtons(Composite parent) {
        this.mQueryListButton = createRadioButton(parent, mEditor.isTemplateTree()
            ? Messages.getString("ModelTreePage.TEMPLATE_SEARCH_QUERY_CHECKBOX")
            : Messages.getString("ModelTreePage.MODEL_SEARCH_QUERY_CHECKBOX"), false);

        // The listener does not read getSelection; switchNodeToQueryList checks the list's current
        // type itself.
        this.mQueryListButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                switchNodeToQueryList();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        this.mManualListButton = createRadioButton(parent, mEditor.isTemplateTree()
            ? Messages.getString("ModelTreePage.TEMPLATE_LIST_CHECKBOX")
            : Messages.getString("ModelTreePage.MODEL_LIST_CHECKBOX"), true);

        // Runs switchNodeToManualList on any selection event; that method checks whether the list
        // is already manual.
        this.mManualListButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                switchNodeToManualList();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
    }

    /**
     * Check box shown only for search lists; it starts hidden and its check state is refreshed by
     * updateActions from the folder's isEmpty flag.
     */
    private void createEmptyFolderButton(Composite parent) {
        this.mEmptyFolderButton = new Button(parent, SWT.CHECK);
        this.mEmptyFolderButton.setText(Messages.getString("SearchQueryDesignPanel.EMPTY_FOLDER_BUTTON_LABEL"));
        this.mEmptyFolderButton.setLayoutData(new GridData());
        this.mEmptyFolderButton.setBackground(parent.getBackground());
        this.mEmptyFolderButton.setForeground(parent.getForeground());
        this.mEmptyFolderButton.setVisible(false);
        this.mEmptyFolderButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Passes the new check state together with the list document and the selected
                // folder, so the operation can record the change against that folder.
                mOperations.doForceEmptyNodeAction(mEmptyFolderButton, mModelsDocument, getSelectedFolder(),
                        mEmptyFolderButton.getSelection(), mTreeViewer);
            }
        });
    }

    /**
     * Acts only when the list is currently virtual, so choosing the mode already in place adds no
     * operation; the list becomes NodeType.modelList.
     */
    private void switchNodeToManualList() {
        if (this.mModelsDocument.isVirtualSearchNode()) {
            this.mOperations.switchListNodeType(this.mModelsDocument, this.mModelFile, NodeType.modelList);
        }
    }

    /**
     * The converse of switchNodeToManualList: a manual list is turned into NodeType.query, and a
     * list that is already virtual is left alone.
     */
    private void switchNodeToQueryList() {
        if (!this.mModelsDocument.isVirtualSearchNode()) {
            this.mOperations.switchListNodeType(this.mModelsDocument, this.mModelFile, NodeType.query);
        }
    }

    /**
     * Created hidden and excluded from the grid, so it takes no space until a search list is
     * selected; the panel receives the resource type of the tree kind.
     */
    private void createQueryDesignArea(Composite parent) {
        this.mQueryDesignArea = createComposite(parent, SWT.NONE, 1, GridData.FILL_BOTH);
        createTitleBar(this.mQueryDesignArea, Messages.getString("ModelTreePage.QUERY_PANEL_TITLE"), Section.SHORT_TITLE_BAR);
        this.mQueryDesign = new SearchQueryDesignPanel(this.mQueryDesignArea, SWT.NONE, mOperations, true, getResourceType());
        this.mQueryDesign.setLayoutData(new GridData(GridData.FILL_BOTH));
        ((GridData)this.mQueryDesignArea.getLayoutData()).exclude = true;
        this.mQueryDesignArea.setVisible(false);
    }

    /**
     * Template trees list document data bindings; other trees list models.
     */
    private ResourceType getResourceType() {
        return mEditor.isTemplateTree() ? ResourceType.DOCUMENT_DATA_BINDING : ResourceType.MODEL;
    }

    /**
     * Like the query area, it starts hidden and excluded; updateFolderContentsEditor fills it with
     * the list document and shows it for search lists.
     */
    private void createVirtualTreeDesignArea(Composite parent) {
        this.mVirtualDesignArea = createComposite(parent, SWT.NONE, 1, GridData.FILL_BOTH);

        createTitleBar(mVirtualDesignArea, Messages.getString("ModelTreePage.VIRTUAL_TREE_PANEL_TITLE"), Section.SHORT_TITLE_BAR);

        this.mVirtualDesign = new VirtualTreeDesignPanel(this.mVirtualDesignArea, SWT.NONE, mOperations);
        this.mVirtualDesign.setLayoutData(new GridData(GridData.FILL_BOTH));
        ((GridData)this.mVirtualDesignArea.getLayoutData()).exclude = true;

        mFormToolkit.adapt(mVirtualDesign, false, false);

        this.mVirtualDesignArea.setVisible(false);
    }

    /**
     * Short title bars get the banner font and full title bars get the header font, so the
     * sub-panels look smaller than the two main pane titles.
     */
    private Section createTitleBar(Composite parent, String text, int style) {
        Section result = mFormToolkit.createSection(parent, style);

        result.setText(text);

        result.setFont((style==Section.SHORT_TITLE_BAR) ? JFaceResources.getBannerFont() : JFaceResources.getHeaderFont());

        result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return result;
    }

    /**
     * Creates folder tree viewer.
     *
     * @param parent the parent composite
     */
    private void createTreeArea(Composite parent) {
        // The toolbar is created before the tree composite, so it sits above the tree in the
        // one-column grid.
        Composite treeAreaComp = createComposite(parent , SWT.NONE, 1, GridData.FILL_BOTH);
        createTitleBar(treeAreaComp, Messages.getString("ModelTreePage.FOLDER_TREE_TITLE"), Section.TITLE_BAR);

        ToolBar treeButtonsComp = new ToolBar(treeAreaComp, SWT.NONE);
        this.mFormToolkit.adapt(treeButtonsComp, false, false);

        Composite treeComp = createComposite(treeAreaComp, SWT.NONE, 1, GridData.FILL_BOTH);
        // Order matters: actions need the viewer, buttons and the popup menu look the actions up
        // in mTreeActionsMap, and the listener needs everything else to exist.
        createTreeViewer(treeComp);
        createTreeActions();
        createTreeButtons(treeButtonsComp);
        createFolderPopupMenu(this.mTreeViewer);
        setTreeChangeListener();
        treeAreaComp.layout();
    }

    /**
     * Builds the model table with its toolbar; the area is only hidden here and gets excluded from
     * layout on the first updateFolderContentsEditor pass.
     */
    private void createTableArea(Composite parent) {
        this.mModelListDesignArea = createComposite(parent, SWT.NONE, 1, GridData.FILL_BOTH);

        createTitleBar(this.mModelListDesignArea, mEditor.isTemplateTree()
                ? Messages.getString("ModelTreePage.TemplateListTitle")
                : Messages.getString("ModelTreePage.ModelListTitle"), Section.SHORT_TITLE_BAR);
        this.mModelListDesign = createComposite(mModelListDesignArea, SWT.NONE, 1, GridData.FILL_BOTH);

        // The toolbar is added before the table composite so the buttons sit above the list.
        ToolBar bauButtonsComp = new ToolBar(this.mModelListDesign, SWT.NONE);
        mFormToolkit.adapt(bauButtonsComp, false, false);

        Composite bauComp = createComposite(mModelListDesign, SWT.NONE, 1, GridData.FILL_BOTH);
        // Zero margins line the table up with the toolbar above it.
        GridLayout layout = (GridLayout)bauComp.getLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        // The same order as in createTreeArea: viewer, actions, buttons, menu, then listener.
        createTableViewer(bauComp);
        createTableActions();
        createTableButtons(bauButtonsComp);
        createModelsPopupMenu(this.mTableViewer);
        setTableChangeListener();
        this.mModelListDesignArea.setVisible(false);
    }

    /**
     * Returns the active viewer for this composite.
     *
     * @return active viewer (null if it can not be found)
     */
    private TreeViewer getActiveViewer() {
        // Chooses by keyboard focus and returns null when neither viewer has focus; actions built
        // without a viewer rely on this.
        TreeViewer result = null;
        if (this.mTreeViewer.getControl().isFocusControl()) {
            result = this.mTreeViewer;
        } else if (this.mTableViewer.getControl().isFocusControl()) {
            result = this.mTableViewer;
        }
        return result;
    }

    /**
     * Creates the context menu for the folder tree.
     *
     * @param viewer the tree viewer
     */
    private void createFolderPopupMenu(TreeViewer viewer) {
        // The menu holds the same IAction objects as mTreeActionsMap, so setTreeActionEnabled
        // greys out menu entries and buttons together.
        Tree tree = viewer.getTree();

        MenuManager popupMenu = new MenuManager();
        popupMenu.add(this.mTreeActionsMap.get(Actions.MOVE_UP_ACTION));
        popupMenu.add(this.mTreeActionsMap.get(Actions.MOVE_DOWN_ACTION));
        popupMenu.add(this.mTreeActionsMap.get(Actions.ADD_ACTION));
        // The reference entry is offered only for non-template trees, though the action itself is
        // created for both kinds.
        if (!mEditor.isTemplateTree()) {
            popupMenu.add(this.mTreeActionsMap.get(Actions.ADD_REF_ACTION));
        }
        popupMenu.add(this.mTreeActionsMap.get(Actions.REMOVE_ACTION));
        popupMenu.add(this.mTreeActionsMap.get(Actions.RENAME_ACTION));

        Menu menu = popupMenu.createContextMenu(tree);
        tree.setMenu(menu);
    }

    /**
     * Creates the context menu for the model list table.
     *
     * @param viewer the table viewer
     */
    private void createModelsPopupMenu(TreeViewer viewer) {
        // Unlike the folder menu, this one offers sort and has no rename or add-reference entry.
        Tree tree = viewer.getTree();

        MenuManager popupMenu = new MenuManager();
        popupMenu.add(this.mTableActionsMap.get(Actions.MOVE_UP_ACTION));
        popupMenu.add(this.mTableActionsMap.get(Actions.MOVE_DOWN_ACTION));
        popupMenu.add(this.mTableActionsMap.get(Actions.ADD_ACTION));
        popupMenu.add(this.mTableActionsMap.get(Actions.REMOVE_ACTION));
        popupMenu.add(this.mTableActionsMap.get(Actions.SORT_ACTION));

        Menu menu = popupMenu.createContextMenu(tree);
        tree.setMenu(menu);
    }

    /**
     * Creates the cell editors and the cell modifier for the folder name and description.
     */
    private void setTreeCellEditor() {

        // Index 0 edits the name and carries a ModelTreeFolderValidator; index 1 edits the
        // description; the indices follow the column order and treeColumnProperties.
        final ModelTreeFolderResourceBundleStringPropertyCellEditor[] cellEditors = new ModelTreeFolderResourceBundleStringPropertyCellEditor[2];

        cellEditors[0] = new ModelTreeFolderResourceBundleStringPropertyCellEditor(
                this.mTreeViewer.getTree(), mEditor.getDocumentName(), this.mNameTranslationKeyProvider,
                new ModelTreeFolderValidator());
        cellEditors[1] = new ModelTreeFolderResourceBundleStringPropertyCellEditor(
                this.mTreeViewer.getTree(), mEditor.getDocumentName(), this.mDescriptionTranslationKeyProvider);

        this.mTreeViewer.setCellEditors(cellEditors);

        // Names are editable only while RenameAction has set canModify and only on nodes that are
        // not referenced; descriptions are editable on any node that is not referenced, with no
        // flag needed.
        this.mModifier = new IFolderCellModifier() {
            /**
             * The modifiable state of the folder name, set by {@link #setModifiable(boolean)}.
             */
            private boolean canModify = false;

            @Override
            public void setModifiable(boolean modifiable) {
                this.canModify = modifiable;
            }

            @Override
            public boolean canModify(Object element, String property) {
                if (property.equals(COLUMN_PROPERTY_FOLDER)) {
                    if (this.canModify && !((ModelTreeNode)element).isReferenced()) {
                        return true;
                    }
                    return false;
                }
                if (property.equals(COLUMN_PROPERTY_DESCRIPTION)) {
                    return !((ModelTreeNode)element).isReferenced();
                }
                return false;
            }

            // Before it returns a value, it tells the matching cell editor which node it is
            // editing, so that editor can build that node's translation key; for anything that is
            // not a ModelTreeNode it falls back to toString.
            @Override
            public Object getValue(Object element, String property) {
                if (element instanceof ModelTreeNode) {
                    ModelTreeNode node = (ModelTreeNode)element;
                    if (property.equals(COLUMN_PROPERTY_FOLDER)) {
                        cellEditors[0].setCurrentNode(node);
                        return node.getName();
                    }
                    if (property.equals(COLUMN_PROPERTY_DESCRIPTION)) {
                        cellEditors[1].setCurrentNode(node);
                        return node.getDescription();
                    }
                }
                return element.toString();
            }

            // JFace hands modify the TreeItem, not the element, so the node is taken from getData;
            // a null value becomes a null property value, and each edit is one undoable operation
            // with errors logged.
            @Override
            public void modify(Object element, String property, Object value) {
                ModelTreeNode node = (ModelTreeNode)((TreeItem)element).getData();

                IStatus status = null;
                String newValue = null;
                if (value != null) {
                    newValue = value.toString();
                }

                if (property.equals(COLUMN_PROPERTY_FOLDER)) {
                    status = mOperations.doSetNodePropertyAction(null, null, node, NodeProperty.name, newValue, mTreeViewer);
                } else if (property.equals(COLUMN_PROPERTY_DESCRIPTION)) {
                    status = mOperations.doSetNodePropertyAction(null, null, node, NodeProperty.description, newValue, mTreeViewer);
                }
                handleActionResult(status);
            }
        };

        // The property strings tie each column index to the names that canModify, getValue and
        // modify compare against.
        this.mTreeViewer.setCellModifier(this.mModifier);
        this.mTreeViewer.setColumnProperties(this.treeColumnProperties);

    }

    /**
     * These instance fields are set by their initializers before any constructor body runs, so
     * they are ready when setTreeCellEditor reads them even though they are declared later.
     */
    private final String COLUMN_PROPERTY_FOLDER = "FOLDER";

    private final String COLUMN_PROPERTY_DESCRIPTION = "DESCRIPTION";

    private final String[] treeColumnProperties = { COLUMN_PROPERTY_FOLDER, COLUMN_PROPERTY_DESCRIPTION };

    /**
     * Creates the tree viewer.
     *
     * @param parent the parent composite
     */
    private void createTreeViewer(Composite parent) {
        // SWT.SINGLE allows only one folder to be selected, which the actions and
        // getSelectedFolder rely on.
        this.mTreeViewer = new TreeViewer(parent, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

        Tree tree = this.mTreeViewer.getTree();
        GridData tgd = new GridData(GridData.FILL_BOTH);
        tgd.grabExcessVerticalSpace = true;
        tgd.grabExcessHorizontalSpace = true;
        tree.setLayoutData(tgd);

        // Name column 250 pixels wide, description column 300.
        TreeColumn nameColumn = new TreeColumn(tree, SWT.NONE);
        nameColumn.setText(Messages.getString("ModelTreePage.FOLDER_COLUMN_TITLE"));
        nameColumn.setWidth(250);

        TreeColumn statusColumn = new TreeColumn(tree, SWT.NONE);
        statusColumn.setText(Messages.getString("ModelTreePage.DESCRIPTION_COLUMN_TITLE"));
        statusColumn.setWidth(300);

        tree.setHeaderVisible(true);

        this.mTreeViewer.setContentProvider(new FolderViewerContentProvider());
        this.mTreeViewer.setLabelProvider(new FolderViewerLabelProvider());
        // The input is the editor's document node; the content provider shows only its folder
        // children, level by level.
        this.mTreeViewer.setInput(mEditor.getDocument());
        // The cell editors need the tree and both columns, so this runs after they exist.
        setTreeCellEditor();
        // Starts with every folder expanded; RefreshAction does the same after reloading.
        this.mTreeViewer.expandAll();
    }

    /**
     * Creates the table viewer.
     *
     * @param parent the parent composite
     */
    private void createTableViewer(Composite parent) {
        // SWT.MULTI lets several models be selected, which is why the move and remove actions loop
        // over the selection.
        this.mTableViewer = new ModelListTableViewer(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.V_SCROLL, this.mEditor);
        this.mTableViewer.setContentProvider(new ModelListViewerContentProvider());
    }

    /**
     * Creates a composite.
     *
     * @param parent parent composite
     * @param style the composite style
     * @param columns the number of columns
     * @param gridStyle the grid data style
     *
     * @return created composite with given style, number of columns and grid style
     */
    private Composite createComposite(Composite parent, int style, int columns, int gridStyle) {
        // Each new composite is adapted to the toolkit and gets a GridLayout and GridData, so
        // setComponentVisible can cast its layout data to GridData.
        Composite composite = new Composite(parent, style);
        mFormToolkit.adapt(composite, false, false);

        composite.setLayout(new GridLayout(columns, false));
        GridData gd = new GridData(gridStyle);
        composite.setLayoutData(gd);
        return composite;
    }

    /**
     * Sets the viewer listener to listen for selection changed events in the folder tree.
     */
    private void setTreeChangeListener() {
        // Each folder selection reloads the right pane through updateFolderContentsEditor.
        this.mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                updateFolderContentsEditor();
            }
        });
    }

    /**
     * Resolves the selected folder to its list file and document, then fills either the query and
     * virtual panels or the table. With no folder selected, searchNode stays true and both panels
     * get null input. For example, picking a folder whose list is a query gives searchNode true:
     * the table is emptied and the panels receive the file and the list.
     */
    void updateFolderContentsEditor() {
        boolean sortSelected = false;

        ModelTreeNode selectedNode = getSelectedFolder();
        boolean searchNode = true;
        if (selectedNode != null) {
            sortSelected = getSortedState(selectedNode);
            this.mModelFile = this.mOperations.getModelListFileFromNode(selectedNode);
            this.mModelsDocument = this.mEditor.getModelListFromFile(this.mModelFile);
            searchNode = this.mModelsDocument.isVirtualSearchNode();
        } else {
            this.mModelFile = null;
            this.mModelsDocument = null;
        }

        // Show editor including query design or virtual tree design:
        if (searchNode) {
            // Show query design:
            this.mTableViewer.setInput(null);

            // Looks for the first node of type query or modelQuery in the list; only a
            // ModelTreeQueryRootNode goes to the panel, and any other match or no match gives it
            // null.
            TreeNode queryRoot = (this.mModelsDocument == null) ? null : this.mModelsDocument.findFirst(QUERY_ROOT_NODE_TYPES);

            if (queryRoot instanceof ModelTreeQueryRootNode) {
                this.mQueryDesign.setInput(this.mModelFile, (ModelTreeQueryRootNode) queryRoot);
            } else {
                this.mQueryDesign.setInput(this.mModelFile, null);
            }
            // The virtual panel is given the list file, the list document and the resource type of
            // the tree kind.
            this.mVirtualDesign.setInput(this.mModelFile, this.mModelsDocument, getResourceType());
        } else {
            // For a manual list the table shows the document, and both panels are given null
            // input.
            this.mTableViewer.setInput(this.mModelsDocument);
            this.mQueryDesign.setInput(null, null);
            this.mVirtualDesign.setInput(null, null, null);
        }

        // Update visible components:
        if ((searchNode != this.mQueryDesignArea.isVisible()) || this.mFolderContentInit) {
            // This block runs only when the mode changes, with the query area's visibility
            // standing for the current mode. At start every area is hidden, so a manual list would
            // otherwise look unchanged and leave the table hidden; the init flag forces one pass.
            this.mFolderContentInit = false;

            // Each panel and its holder is switched on its own, so both their visibility and their
            // exclusion from layout match the mode.
            setComponentVisible(this.mModelListDesignArea, !searchNode);
            setComponentVisible(this.mQueryDesign, searchNode);
            setComponentVisible(this.mQueryDesignArea, searchNode);
            setComponentVisible(this.mVirtualDesign, searchNode);
            setComponentVisible(this.mVirtualDesignArea, searchNode);
            setComponentVisible(this.mEmptyFolderButton, searchNode);

            // Lays out the right pane again so space freed by excluded controls is taken up and
            // borders are redrawn.
            this.mQueryDesignArea.getParent().layout(); // (refresh border around query design or ModelTreeNode table viewer)

            // Calling setSelection from code does not fire SWT selection events, so syncing the
            // radios here triggers no list-type switch.
            this.mManualListButton.setSelection(!searchNode);
            this.mQueryListButton.setSelection(searchNode);
        }

        // A folder sorted alphabetically makes sorting unavailable and checks the sort button;
        // updateActions below sets the action's enabled state again from the selection.
        setSortingAvailable(!sortSelected);

        updateActions();
    }

    /**
     * Hidden controls are also excluded, so GridLayout leaves no gap for them; the control must
     * carry GridData as layout data.
     */
    private void setComponentVisible(Control control, boolean visible) {
        control.setVisible(visible);
        ((GridData)control.getLayoutData()).exclude = !visible;
    }

    /**
     * Sets the listener the listen to selection changed events.
     */
    private void setTableChangeListener() {
        // A model selection change only affects which table actions are enabled.
        this.mTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                updateActions();
            }
        });
    }

    @Override
    public void eventOccured(Tree targetTree, ModelTreeNode targetNode, DropTargetEvent event, int insertMode) {
        // Called by the drop handler once it has decided the target node and insert mode.
        resolveDNDAction(targetTree, targetNode, event, insertMode);
    }

    @Override
    public boolean isSupportedType(IFile file) {
        // Lets the drop handler reject unsupported files by the editor's own rule.
        return this.mEditor.isSupportedFileType(file);
    }

    /**
     * Sorts dropped data into workspace resources (IResource[]) or items dragged from one of the
     * viewers (TreeItem[]). For items, the first one sets dataType: 1 for a folder, 2 for a model,
     * and 0 for anything else, which leads to no action. The target tree then decides what
     * happens.
     */
    private void resolveDNDAction(Tree targetTree, ModelTreeNode targetNode, DropTargetEvent event, int insertMode) {
        Object data = event.data;
        int operation = event.detail;
        IStatus status = null;
        IResource[] dataFiles = null;
        ModelTreeNode[] dataNodes = null;
        int dataType = 0;
        if (data instanceof IResource[]) {
            dataFiles = (IResource[])data;
        } else if (data instanceof TreeItem[]) {
            TreeItem[] dataItems = (TreeItem[])data;
            dataNodes = new ModelTreeNode[dataItems.length];
            for (int i = 0; i < dataItems.length; i++) {
                dataNodes[i] = (ModelTreeNode)dataItems[i].getData();
            }
            // Only the first dragged item is checked; the whole drag is treated as that item's
            // kind.
            ModelTreeNode dataNode = dataNodes[0];
            NodeType nodeType = dataNode.getType();
            if (dataNode.isFolder()) {
                dataType = 1;
            } else if (NodeType.model == nodeType) {
                dataType = 2;
            }
        }
        // Files dropped on the folder tree: selecting the target first fires the tree listener,
        // which points mModelsDocument and mModelFile at the target folder's list before names are
        // collected. For example, three files with one unsupported give two names.
        if (targetTree.equals(this.mTreeViewer.getTree())) {
            if (dataFiles != null) {
                setSelection(new Object[] { targetNode }, this.mTreeViewer);
                List<String> fileNames = new ArrayList<>(dataFiles.length);
                for (int i = 0; i < dataFiles.length; i++) {
                    if (dataFiles[i] instanceof IFile) {
                        // Only accept supported files:
                        if (this.mEditor.isSupportedFileType((IFile)dataFiles[i])) {
                            fileNames.add(this.mEditor.getPureFileName((IFile)dataFiles[i]));
                        }
                    }
                }

                String operationName = mEditor.isTemplateTree()
                        ? Messages.getString("ModelTreePage.ADD_TEMPLATES_UNDO_TITLE")
                        : Messages.getString("ModelTreePage.ADD_MODELS");

                // When the target list is a query, the switch to a manual list is queued under the
                // same operation name as the add, so both run in one execute.
                if (this.mModelsDocument.isVirtualSearchNode()) {
                    this.mOperations.addSwitchListNodeType(this.mModelsDocument, this.mModelFile, NodeType.modelList, operationName);
                }

                // Steps are only queued here; execute() runs them together and returns one status.
                this.mOperations.addAddModelsAction(fileNames.toArray(new String[fileNames.size()]), null, insertMode,
                        this.mModelsDocument, this.mModelFile, this.mSortButton, getSelectedFolder(), this.mTableViewer, false,
                        operationName);
                status = this.mOperations.execute();
            } else if (dataNodes != null) {
                // Folders are moved or copied according to the drop detail; any other detail
                // leaves status null.
                if (dataType == 1) {
                    if (operation == DND.DROP_MOVE) {
                        status = this.mOperations.doMoveFolderAction(null, null, dataNodes[0], targetNode, insertMode, this.mTreeViewer);
                    } else if (operation == DND.DROP_COPY) {
                        status = this.mOperations.doCopyFolderNodeAction(dataNodes[0], targetNode, insertMode, this.mTreeViewer);
                    }
                } else if (dataType == 2) {
                    String operationName = mEditor.isTemplateTree()
                            ? Messages.getString("ModelTreePage.MOVE_TEMPLATE_UNDO_TITLE")
                            : Messages.getString("ModelTreePage.MOVE_MODEL");
                    if (operation == DND.DROP_MOVE) {
                        Object[] selectedModels = getSelectedModels();
                        if (selectedModels.length != 1) {
                            operationName = mEditor.isTemplateTree()
                                    ? Messages.getString("ModelTreePage.MOVE_TEMPLATE_UNDO_TITLE")
                                    : Messages.getString("ModelTreePage.MOVE_MODEL");
                            // Several selected models give one queued removal each; a single model
                            // takes the else branch with the same call.
                            for (Object modelNode : selectedModels) {
                                this.mOperations.addRemoveModelAction((ModelTreeNode)modelNode, this.mModelsDocument, this.mModelFile,
                                        this.mTableViewer, operationName);
                            }
                        } else {
                            this.mOperations.addRemoveModelAction((ModelTreeNode)selectedModels[0], this.mModelsDocument,
                                    this.mModelFile, this.mTableViewer, operationName);
                        }
                    }
                    // After the target is selected, the file and document are set again directly
                    // from the target node, so the queued add goes into the target folder's list.
                    setSelection(new Object[] { targetNode }, this.mTreeViewer);
                    this.mModelFile = this.mOperations.getModelListFileFromNode(targetNode);
                    this.mModelsDocument = this.mEditor.getModelListFromFile(this.mModelFile);

                    if (this.mModelsDocument.isVirtualSearchNode()) {
                        this.mOperations.addSwitchListNodeType(this.mModelsDocument, this.mModelFile, NodeType.modelList, operationName);
                    }

                    // The dragged nodes' names are the entries added to the target list.
                    String[] nodeNames = new String[dataNodes.length];
                    for (int i = 0; i < dataNodes.length; i++) {
                        nodeNames[i] = dataNodes[i].getName();
                    }

                    this.mOperations.addAddModelsAction(nodeNames, null, 0, this.mModelsDocument,
                            this.mModelFile, this.mSortButton, getSelectedFolder(), this.mTableViewer, false, operationName);
                    status = this.mOperations.execute();
                }
            }
        } else if (targetTree.equals(this.mTableViewer.getTree())) {
            // Files dropped on the table are inserted relative to the target model using the
            // drop's insert mode.
            if (dataFiles != null) {
                List<String> fileNames = new ArrayList<>(dataFiles.length);
                for (int i = 0; i < dataFiles.length; i++) {
                    if (dataFiles[i] instanceof IFile) {
                        // Only accept supported files
                        if (this.mEditor.isSupportedFileType((IFile)dataFiles[i])) {
                            fileNames.add(this.mEditor.getPureFileName((IFile)dataFiles[i]));
                        }
                    }
                }
                this.mOperations.addAddModelsAction(fileNames.toArray(new String[fileNames.size()]), targetNode, insertMode,
                        this.mModelsDocument, this.mModelFile, this.mSortButton, getSelectedFolder(), this.mTableViewer, true,
                        mEditor.isTemplateTree()
                        ? Messages.getString("ModelTreePage.ADD_TEMPLATES_UNDO_TITLE")
                        : Messages.getString("ModelTreePage.ADD_MODELS"));
                status = this.mOperations.execute();
            } else if (dataNodes != null) {
                // Models dragged inside the table are reordered within the current list in one
                // action.
                status = this.mOperations.doMoveModelsAction(dataNodes, targetNode, insertMode,
                        this.mModelsDocument, this.mModelFile, this.mSortButton, getSelectedFolder(), this.mTableViewer);
            }
        }
        // Status is null when no branch acted, and handleActionResult ignores null.
        handleActionResult(status);
    }

    /**
     * Only SortOrder.alpha counts as sorted; null and custom both give false.
     */
    private boolean getSortedState(ModelTreeNode selectedNode) {
        boolean isSorted = false;
        SortOrder sortOrder = selectedNode.getSortOrder();
        if (sortOrder == null) {
            return false;
        }
        switch (sortOrder) {
            case alpha:
                isSorted = true;
                break;
            case custom:
            default:
                isSorted = false;
                break;
        }
        return isSorted;
    }

    /**
     * Toolbar items appear in the order they are made: add, add reference (only for non-template
     * trees), remove, up, down.
     */
    private void createTreeButtons(ToolBar parent) {
        this.mTreeButtonsMap.put(Actions.ADD_ACTION, createAddButton(parent, this.mTreeViewer));
        if (!mEditor.isTemplateTree()) {
            this.mTreeButtonsMap.put(Actions.ADD_REF_ACTION, createAddRefButton(parent, this.mTreeViewer));
        }
        this.mTreeButtonsMap.put(Actions.REMOVE_ACTION, createRemoveButton(parent, this.mTreeViewer));
        this.mTreeButtonsMap.put(Actions.MOVE_UP_ACTION, createUpButton(parent, this.mTreeViewer));
        this.mTreeButtonsMap.put(Actions.MOVE_DOWN_ACTION, createDownButton(parent, this.mTreeViewer));
    }

    /**
     * Sort is the last item and the only check-style one, created through createSortModelsButton
     * so mSortButton is kept.
     */
    private void createTableButtons(ToolBar parent) {
        this.mTableButtonsMap.put(Actions.ADD_ACTION, createAddButton(parent, this.mTableViewer));
        this.mTableButtonsMap.put(Actions.REMOVE_ACTION, createRemoveButton(parent, this.mTableViewer));
        this.mTableButtonsMap.put(Actions.MOVE_UP_ACTION, createUpButton(parent, this.mTableViewer));
        this.mTableButtonsMap.put(Actions.MOVE_DOWN_ACTION, createDownButton(parent, this.mTableViewer));
        this.mTableButtonsMap.put(Actions.SORT_ACTION, createSortModelsButton(parent, this.mTableViewer));
    }

    private ToolItem createRemoveButton(ToolBar parent, TreeViewer viewer) {
        return createButton(parent, Actions.REMOVE_ACTION, Messages.getString("ModelTreePage.REMOVE"), viewer);
    }

    /**
     * Keeps the item in mSortButton, which SortAction, setSortingAvailable and the operations
     * read.
     */
    private ToolItem createSortModelsButton(ToolBar parent, TreeViewer viewer) {
        this.mSortButton = createButton(parent, Actions.SORT_ACTION, mEditor.isTemplateTree()
                ? Messages.getString("ModelTreePage.SORT_MODELS_BUTTON")
                : Messages.getString("ModelTreePage.SORT_MODELS"), viewer, SWT.CHECK);
        return this.mSortButton;
    }

    private ToolItem createDownButton(ToolBar parent, TreeViewer viewer) {
        return createButton(parent, Actions.MOVE_DOWN_ACTION, Messages.getString("ModelTreePage.MOVE_DOWN"), viewer);
    }

    private ToolItem createUpButton(ToolBar parent, TreeViewer viewer) {
        return createButton(parent, Actions.MOVE_UP_ACTION, Messages.getString("ModelTreePage.MOVE_UP"), viewer);
    }

    /**
     * Push style is the default for every button except sort.
     */
    private ToolItem createButton(ToolBar parent, final Actions action, String toolTip, final TreeViewer viewer) {
        return createButton(parent, action, toolTip, viewer, SWT.PUSH);
    }

    /**
     * The button owns its image and disposes it with itself, since getButtonImage makes a new
     * image on each call.
     */
    private ToolItem createButton(ToolBar parent, final Actions action, String toolTip, final TreeViewer viewer, int style) {
        ToolItem result = new ToolItem(parent, style);
        result.setToolTipText(toolTip);
        final Image image = getButtonImage(action);
        result.setImage(image);
        result.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                image.dispose();
            }
        });

        result.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The action is looked up when clicked, in the map of the viewer the button
                // belongs to, so the button runs the same instance as the menu entry.
                IAction selectedAction = (viewer == mTreeViewer) ? mTreeActionsMap.get(action) : mTableActionsMap.get(action);
                if (selectedAction != null) {
                    selectedAction.run();
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
        return result;
    }

    private ToolItem createAddButton(ToolBar parent, final TreeViewer viewer) {
        return createButton(parent, Actions.ADD_ACTION, Messages.getString("ModelTreePage.ADD"), viewer);
    }

    private ToolItem createAddRefButton(ToolBar parent, final TreeViewer viewer) {
        return createButton(parent, Actions.ADD_REF_ACTION, Messages.getString("ModelTreePage.ADD_REF"), viewer);
    }
    
    /**
     * A non-empty array is selected and revealed; null or empty clears the selection, which fires
     * the listeners with nothing selected.
     */
    private void setSelection(Object[] nodes, TreeViewer viewer) {
        if (nodes != null && nodes.length > 0) {
            viewer.setSelection(new StructuredSelection(nodes), true);
        } else {
            viewer.setSelection(StructuredSelection.EMPTY);
        }
    }

    /**
     * Searches the folder nodes that getChildrenByType returns for the document and selects the
     * first whose id matches without regard to case, so "Reports" matches "reports"; with no match
     * the selection is left unchanged.
     */
    public void setInitialSelection(String nodeId) {
        TreeNode[] elements = this.mOperations.getChildrenByType(this.mEditor.getDocument(), new NodeType[] { NodeType.folder });
        for (int i = 0; i < elements.length; i++) {
            TreeNode currentNode = elements[i];
            String id = currentNode.getId();
            if (id != null && id.equalsIgnoreCase(nodeId)) {
                setSelection(new Object[] {currentNode}, this.mTreeViewer);
                return;
            }
        }
    }

    /**
     * Returns all selected models from the model list table.
     *
     * @return Object array containing the selected models from the table.
     */
    private Object[] getSelectedModels() {
        // Returns an empty array when nothing is selected, never null, so callers can read length
        // directly.
        IStructuredSelection selection = (IStructuredSelection)this.mTableViewer.getSelection();
        return selection.toArray();
    }

    /**
     * Returns the selected folder of the folder tree.
     *
     * @return ModelTreeNode from the tree
     */
    private ModelTreeNode getSelectedFolder() {
        // Returns null when the tree has no selection; the cast assumes the tree holds only
        // ModelTreeNode elements.
        IStructuredSelection selection = (IStructuredSelection)this.mTreeViewer.getSelection();
        ModelTreeNode selectedNode = (ModelTreeNode)selection.getFirstElement();
        return selectedNode;
    }

    /**
     * Enables availability of the sorting action.
     *
     * @param availability is set to true to make sorting available
     */
    @Override
    public void setSortingAvailable(boolean availability) {
        // The two settings are inverse: true enables the sort action and unchecks the button,
        // false disables the action and checks it.
        this.mTableActionsMap.get(Actions.SORT_ACTION).setEnabled(availability);
        this.mSortButton.setSelection(!availability);
    }

    /**
     * Creates actions for the tree operations of the folder tree.
     */
    private void createTreeActions() {
        // All six tree actions are created whatever the tree kind; only the menu and toolbar leave
        // out add-reference for template trees.
        this.mTreeActionsMap.put(Actions.ADD_ACTION, new AddAction(Messages.getString("ModelTreePage.ADD_FOLDER"), this.mTreeViewer));
        this.mTreeActionsMap.put(Actions.ADD_REF_ACTION, new AddRefAction(Messages.getString("ModelTreePage.ADD_REF"), this.mTreeViewer));
        this.mTreeActionsMap.put(Actions.REMOVE_ACTION, new DeleteAction(Messages.getString("ModelTreePage.DELETE_FOLDER"), this.mTreeViewer));
        this.mTreeActionsMap.put(Actions.MOVE_UP_ACTION, new MoveUpAction(Messages.getString("ModelTreePage.MOVE_FOLDER_UP"), this.mTreeViewer));
        this.mTreeActionsMap.put(Actions.MOVE_DOWN_ACTION,
                new MoveDownAction(Messages.getString("ModelTreePage.MOVE_FOLDER_DOWN"), this.mTreeViewer));
        // Rename has no viewer; it acts only when the folder tree has focus.
        this.mTreeActionsMap.put(Actions.RENAME_ACTION, new RenameAction(Messages.getString("ModelTreePage.RENAME_FOLDER")));
    }

    /**
     * Creates actions for the tree operations of the model list table.
     */
    private void createTableActions() {
        // Labels name templates or models according to the tree kind, while the behaviour is the
        // same.
        this.mTableActionsMap.put(Actions.ADD_ACTION,
                new AddAction(mEditor.isTemplateTree()
                        ? Messages.getString("ModelTreePage.ADD_TEMPLATE")
                        : Messages.getString("ModelTreePage.ADD_MODEL"),
                        this.mTableViewer));
        this.mTableActionsMap.put(Actions.REMOVE_ACTION,
                new DeleteAction(mEditor.isTemplateTree()
                        ? Messages.getString("ModelTreePage.REMOVE_TEMPLATE")
                        : Messages.getString("ModelTreePage.REMOVE_MODEL"),
                        this.mTableViewer));
        this.mTableActionsMap.put(Actions.MOVE_UP_ACTION,
                new MoveUpAction(mEditor.isTemplateTree()
                        ? Messages.getString("ModelTreePage.MOVE_TEMPLATE_UP")
                                : Messages.getString("ModelTreePage.MOVE_MODEL_UP"),
                                this.mTableViewer));
        this.mTableActionsMap.put(Actions.MOVE_DOWN_ACTION,
                new MoveDownAction(mEditor.isTemplateTree()
                        ? Messages.getString("ModelTreePage.MOVE_TEMPLATE_DOWN")
                                : Messages.getString("ModelTreePage.MOVE_MODEL_DOWN"),
                                this.mTableViewer));
        this.mTableActionsMap.put(Actions.SORT_ACTION, new SortAction(mEditor.isTemplateTree()
                ? Messages.getString("ModelTreePage.SORT_TEMPLATES")
                : Messages.getString("ModelTreePage.SORT_MODELS")));
    }

    /**
     * Recomputes every enabled state from the current folder and model selection, for actions and
     * their buttons alike. The list-type radios and the empty-folder check box follow the add
     * rule, and the check box is ticked from the folder's isEmpty flag.
     */
    private void updateActions() {
        ModelTreeNode selectedFolder = getSelectedFolder();
        Object[] selectedModels = getSelectedModels();

        setTreeActionEnabled(Actions.ADD_ACTION, isTreeAddEnabled(selectedFolder));
        setTreeActionEnabled(Actions.ADD_REF_ACTION, isTreeAddRefEnabled(selectedFolder));
        setTreeActionEnabled(Actions.REMOVE_ACTION, isTreeRemoveEnabled(selectedFolder));
        setTreeActionEnabled(Actions.MOVE_DOWN_ACTION, isTreeMoveDownEnabled(selectedFolder));
        setTreeActionEnabled(Actions.MOVE_UP_ACTION, isTreeMoveUpEnabled(selectedFolder));
        setTreeActionEnabled(Actions.RENAME_ACTION, isTreeRenameEnabled(selectedFolder));

        boolean canModifyTable = isTableAddEnabled(selectedFolder);
        setTableActionEnabled(Actions.ADD_ACTION, canModifyTable);
        setTableActionEnabled(Actions.REMOVE_ACTION, isTableRemoveEnabled(selectedFolder, selectedModels));
        setTableActionEnabled(Actions.MOVE_DOWN_ACTION, isTableMoveDownEnabled(selectedFolder, selectedModels));
        setTableActionEnabled(Actions.MOVE_UP_ACTION, isTableMoveUpEnabled(selectedFolder, selectedModels));
        setTableActionEnabled(Actions.SORT_ACTION, isTableSortEnabled(selectedFolder, selectedModels));

        this.mManualListButton.setEnabled(canModifyTable);
        this.mQueryListButton.setEnabled(canModifyTable);
        this.mEmptyFolderButton.setEnabled(canModifyTable);
        this.mEmptyFolderButton.setSelection(isEmptyButtonSelected(selectedFolder));
    }

    /**
     * Sets the enabled state of the tree actions.
     *
     * @param action sets the enabled state for this action
     * @param enabled is set to true to enable the action in the tree
     */
    private void setTreeActionEnabled(Actions action, boolean enabled) {
        // Missing entries are skipped, for example the add-reference button of a template tree and
        // the rename action, which has no button.
        IAction treeAction = this.mTreeActionsMap.get(action);
        if (treeAction != null) {
            treeAction.setEnabled(enabled);
        }
        ToolItem button = this.mTreeButtonsMap.get(action);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Sets the enabled state of the table actions.
     *
     * @param action sets the enabled state for this action
     * @param enabled is set to true to enable the action in the table
     */
    private void setTableActionEnabled(Actions action, boolean enabled) {
        IAction tableAction = this.mTableActionsMap.get(action);
        if (tableAction != null) {
            tableAction.setEnabled(enabled);
        }
        ToolItem button = this.mTableButtonsMap.get(action);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Returns whether the move up action can be applied for this folder.
     *
     * @param selection the selected folder
     *
     * @return true move up action is allowed
     */
    private boolean isTreeMoveUpEnabled(ModelTreeNode selection) {
        // A folder that is not referenced can move up only when getPreviousSameNode finds a
        // sibling before it.
        if (selection != null && !selection.isReferenced()) {
            if (this.mOperations.getPreviousSameNode(selection) != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns whether the move down action can be applied for this folder.
     *
     * @param selection the selected folder
     *
     * @return true if move down action can be applied for folder
     */
    private boolean isTreeMoveDownEnabled(ModelTreeNode selection) {
        // The mirror of the move-up rule, using getNextSameNode.
        if (selection != null && !selection.isReferenced()) {
            if (this.mOperations.getNextSameNode(selection) != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A folder is needed, and it may neither lie inside referenced content nor be a reference node
     * itself.
     */
    private boolean isTreeAddEnabled(ModelTreeNode selection) {
        if (selection != null && !selection.isReferenced() && !selection.isReferenceNode()) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isTreeAddEnabled.
     */
    private boolean isTreeAddRefEnabled(ModelTreeNode selection) {
        if (selection != null && !selection.isReferenced() && !selection.isReferenceNode()) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether an selected folder can be deleted.
     *
     * @param selection the folder that can be selected
     *
     * @return true if folder can be deleted
     */
    private boolean isTreeRemoveEnabled(ModelTreeNode selection) {
        // The root, referenced folders and folders whose parent is the DOM document can not be
        // removed.
        if ((selection != null) && !selection.isReferenced() && !selection.isRoot()) {
            TreeNode node = selection.getParentNode();
            if (node instanceof Document) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns whether an selected folder can be renamed.
     *
     * @param selection the selected folder
     *
     * @return true if folder can be renamed
     */
    private boolean isTreeRenameEnabled(ModelTreeNode selection) {
        // Unlike add, this also allows reference nodes and the root, as long as they are not
        // referenced content.
        if ((selection != null) && !selection.isReferenced()) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the move up action can be applied for selected model in the model list table.
     *
     * @param selectedFolder the selected folder
     *
     * @param selectedModels sequence of selected ModelTreeNode instances
     * @return true move up action is allowed
     */
    private boolean isTableMoveUpEnabled(ModelTreeNode selectedFolder, Object[] selectedModels) {
        // Every selected model needs a previous node. With the first and third model selected, the
        // first has none, so the action is disabled and a move never pushes past the top.
        if (!isTableRemoveEnabled(selectedFolder, selectedModels)) {
            return false;
        }
        boolean enabled = true;
        for (Object o : selectedModels) {
            ModelTreeNode node = (ModelTreeNode)o;
            if (this.mOperations.getPreviousSameNode(node) == null) {
                enabled = false;
                break;
            }
        }
        return enabled;
    }

    /**
     * Returns whether the delete action can be applied for the selected model in the model list table.
     *
     * @param selectedFolder the selected folder
     *
     * @param selectedModels sequence of selected ModelTreeNode instances
     * @return true if model can be deleted
     */
    private boolean isTableRemoveEnabled(ModelTreeNode selectedFolder, Object[] selectedModels) {
        // Needs an editable folder and at least one selected model.
        if (!isTableAddEnabled(selectedFolder)) {
            return false;
        }
        if ((selectedModels != null) && (selectedModels.length >= 1)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the move down action can be applied for this folder.
     *
     * @param selectedFolder the selected folder
     *
     * @param selectedModels sequence of selected ModelTreeNode instances
     * @return true if move down action can be applied for folder
     */
    private boolean isTableMoveDownEnabled(ModelTreeNode selectedFolder, Object[] selectedModels) {
        // Every selected model needs a next node, so a selection that includes the last model
        // disables the action.
        if (!isTableRemoveEnabled(selectedFolder, selectedModels)) {
            return false;
        }
        boolean enabled = true;
        for (Object o : selectedModels) {
            ModelTreeNode node = (ModelTreeNode)o;
            if (this.mOperations.getNextSameNode(node) == null) {
                enabled = false;
                break;
            }
        }
        return enabled;
    }

    /**
     * Returns whether an selected model can be added.
     *
     * @param selectedFolder the selected folder
     *
     * @return true if a model can be added to selected folder
     */
    private boolean isTableAddEnabled(ModelTreeNode selectedFolder) {
        // This rule also decides whether the radio buttons and the empty-folder check box are
        // enabled.
        if ((selectedFolder != null) && !selectedFolder.isReferenced() && !selectedFolder.isReferenceNode()) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the sort action can be applied to the selected folder.
     *
     * @param selectedFolder the selected folder
     *
     * @param selectedModels sequence of selected ModelTreeNode instances
     * @return true if folder can be sorted
     */
    private boolean isTableSortEnabled(ModelTreeNode selectedFolder, Object[] selectedModels) {
        // Sorting follows the remove rule, so at least one model must be selected.
        return isTableRemoveEnabled(selectedFolder, selectedModels);
    }

    /**
     * Returns whether an empty folder button is selected.
     *
     * @param selectedFolder the folder instance
     *
     * @return true if button must be set selected
     */
    private boolean isEmptyButtonSelected(ModelTreeNode selectedFolder) {
        // isEmpty returns a Boolean; null and false both leave the check box cleared.
        if ((selectedFolder != null) && Boolean.TRUE.equals(selectedFolder.isEmpty())) {
            return true;
        }
        return false;
    }

    private Image getButtonImage(Actions action) {
        // Each action with a button maps to an icon id here; rename has no button.
        String actionID = null;
        switch (action) {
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
        case SORT_ACTION:
            actionID = "SORT_NODES";
            break;
        case RENAME_ACTION:
            // No button for this action.
            break;
        case ADD_REF_ACTION:
            actionID = "ADD_REF_NODE";
            break;
        }
        // Icon keys are the action id with an "ac_" prefix, for example "ac_MOVE_UP_NODE". A new
        // image is created on each call; the button disposes it.
        ImageDescriptor desc = this.mLocalizator.getSmallIcon("ac_" + actionID);
        return desc.createImage(getDisplay());

    }

    /**
     * Returns action of tree for removing models or reference nodes.
     */
    @Override
    public IAction getDeleteNodeAction() {
        // A new instance is made on each call and built without a viewer, so its run picks the
        // viewer that has focus.
        return new DeleteAction();
    }

    /**
     * Returns action for renaming folders.
     */
    @Override
    public IAction getRenameNodeAction() {
        // A new instance each call; it only acts when the folder tree has focus.
        return new RenameAction();
    }

    /**
     * Returns refresh action for local refresh.
     */
    @Override
    public IAction getRefreshAction() {
        // Reloads the editor's input and shows it again.
        return new RefreshAction();
    }

    /**
     * Only ERROR-severity statuses are logged, with no dialog; null, OK and cancel statuses are
     * ignored.
     */
    private void handleActionResult(IStatus status) {
        if ((status != null) && status.matches(IStatus.ERROR)) {
            SearchTreePlugin.logError(getClass(), status.getMessage(), status.getException());
        }
    }

    /* ACTIONS */

    public enum Actions {
        /**
         * Keys for the four maps and for the icon choice in getButtonImage.
         */
        MOVE_UP_ACTION, MOVE_DOWN_ACTION, ADD_ACTION, REMOVE_ACTION, RENAME_ACTION, SORT_ACTION, ADD_REF_ACTION
    }

    /**
     * Tree/Table viewer delete node action
     */
    private class DeleteAction extends Action {

        /**
         * Null for instances built without a viewer; it is filled from focus on the first run and
         * then kept for later runs.
         */
        TreeViewer activeViewer;

        public DeleteAction(String text, TreeViewer viewer) {
            super(text);
            this.activeViewer = viewer;
        }

        public DeleteAction() {
            super();
        }

        @Override
        public void run() {
            if (this.activeViewer == null) {
                this.activeViewer = getActiveViewer();
            }
            if (this.activeViewer != null) {
                IStatus status = null;
                // In the tree, the selected folder is removed unless its parent is the DOM
                // document.
                if (this.activeViewer.equals(mTreeViewer)) {
                    ModelTreeNode selectedNode = getSelectedFolder();
                    if (selectedNode.getParentNode() instanceof Document) {
                        return; // cannot remove root folder
                    }
                    status = mOperations.doRemoveFolderNodeAction(null, null, selectedNode, this.activeViewer);
                } else if (this.activeViewer.equals(mTableViewer)) {
                    Object[] selectedNodes = getSelectedModels();
                    // Several models are queued as one removal each under one title and executed
                    // together; exactly one uses doRemoveModelAction. With nothing selected, the
                    // loop queues nothing before execute runs.
                    if (selectedNodes.length != 1) {
                        for (Object modelNode : selectedNodes) {
                            mOperations.addRemoveModelAction((ModelTreeNode)modelNode, mModelsDocument, mModelFile,
                                    this.activeViewer, mEditor.isTemplateTree()
                                    ? Messages.getString("ModelTreePage.REMOVE_TEMPLATES_UNDO_TITLE")
                                    : Messages.getString("ModelTreePage.REMOVE_MODELS"));
                        }
                        status = mOperations.execute();
                    } else {
                        status = mOperations.doRemoveModelAction((ModelTreeNode)selectedNodes[0], mModelsDocument, mModelFile,
                                this.activeViewer);
                    }
                }
                handleActionResult(status);
            }
        }
    }

    /**
     * Tree viewer add node action
     */
    private class AddAction extends Action {

        /**
         * Fixed at creation, since add actions are only built for a given viewer.
         */
        private TreeViewer activeViewer;

        public AddAction(String text, TreeViewer viewer) {
            super(text);
            this.activeViewer = viewer;
        }

        @Override
        public void run() {
            if (this.activeViewer != null) {
                IStatus status = null;

                if (this.activeViewer.equals(mTreeViewer)) {
                    // A new folder is created under the selected folder.
                    status = mOperations.doCreateFolderNodeAction(getSelectedFolder(), mTreeViewer);

                } else if (this.activeViewer.equals(mTableViewer)) {
                    // Supported resource types:
                    WorkbenchResourceType[] allowedTypes = SearchTreePlugin.getWorkbenchResourceTypes(!mEditor.isTemplateTree())
                            .toArray(new WorkbenchResourceType[0]);

                    // Limits the dialog to the editor's project and to the resource types of this
                    // tree kind.
                    ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(mEditor.getProject(), false, false,
                            null, allowedTypes);

                    // The dialog is parented to the active workbench window's shell, and its
                    // result holds IFile objects.
                    WorkspaceFileDialog wsDialog = new WorkspaceFileDialog(Workbench.getInstance().getActiveWorkbenchWindow().getShell(), filter, "", false, true);

                    if (wsDialog.open() == Window.OK) {
                        Object[] selection = wsDialog.getResult();
                        String[] modelNames = new String[selection.length];
                        for (int i = 0; i < selection.length; i++) {
                            // Each file is turned into the pure name the editor uses for list
                            // entries.
                            modelNames[i] = mEditor.getPureFileName((IFile)selection[i]);
                        }
                        ModelTreeNode selectedFolder = getSelectedFolder();
                        Object[] selectedModels = getSelectedModels();
                        // New models are placed after the last selected model in selection order,
                        // or with a null anchor when none is selected.
                        ModelTreeNode last = (selectedModels.length > 0) ? (ModelTreeNode)selectedModels[selectedModels.length - 1] : null;
                        mOperations.addAddModelsAction(modelNames, last, 0, mModelsDocument, mModelFile, mSortButton, selectedFolder,
                                this.activeViewer, true, mEditor.isTemplateTree()
                                ? Messages.getString("ModelTreePage.ADD_TEMPLATES_UNDO_TITLE")
                                : Messages.getString("ModelTreePage.ADD_MODELS"));
                        // When the dialog is cancelled, status stays null and nothing is logged.
                        status = mOperations.execute();
                    }
                }
                handleActionResult(status);
            }
        }
    }

    /**
     * Tree/Table viewer move down node action
     */
    private class MoveDownAction extends Action {

        private TreeViewer viewer;

        public MoveDownAction(String text, TreeViewer actViewer) {
            super(text);
            this.viewer = actViewer;
        }

        @Override
        public void run() {
            if (this.viewer != null) {
                IStatus status = null;
                // The operations read 1 as down and 0 as up.
                int direction = 1; // 1 = down, 0 = up

                if (this.viewer.equals(mTreeViewer)) {
                    status = mOperations.doMoveFolderAction(null, null, getSelectedFolder(), direction, this.viewer);
                } else if (this.viewer.equals(mTableViewer)) {
                    Object[] selectedModels = getSelectedModels();
                    // Moves go from last to first so lower models move before upper ones and none
                    // swap with each other; for models at positions 2 and 3, position 3 moves to
                    // 4, then 2 moves to 3.
                    if (selectedModels.length != 1) {
                        for (int i = selectedModels.length - 1; i >= 0; i--) {
                            mOperations.addMoveModelAction((ModelTreeNode)selectedModels[i], direction, mModelsDocument,
                                    mModelFile, mSortButton, getSelectedFolder(), this.viewer, mEditor.isTemplateTree()
                                    ? Messages.getString("ModelTreePage.MOVE_TEMPLATE_DOWN_UNDO_TITLE")
                                    : Messages.getString("ModelTreePage.MOVE_MODELS_DOWN"));
                        }
                        status = mOperations.execute();
                        // Reselects the moved models so they stay marked after the batch.
                        setSelection(selectedModels, this.viewer);
                    } else {
                        status = mOperations.doMoveModelAction((ModelTreeNode)selectedModels[0], direction, mModelsDocument,
                                mModelFile, mSortButton, getSelectedFolder(), this.viewer);
                    }
                }
                handleActionResult(status);
            }
        }
    }

    /**
     * Tree/Table viewer move up node action
     */
    private class MoveUpAction extends Action {

        private TreeViewer viewer;

        public MoveUpAction(String text, TreeViewer actViewer) {
            super(text);
            this.viewer = actViewer;
        }

        @Override
        public void run() {
            if (this.viewer != null) {
                IStatus status = null;
                // 0 selects moving up in the operations.
                int direction = 0; // 1 = down, 0 = up

                if (this.viewer.equals(mTreeViewer)) {
                    status = mOperations.doMoveFolderAction(null, null, getSelectedFolder(), direction, this.viewer);
                } else if (this.viewer.equals(mTableViewer)) {
                    Object[] selectedModels = getSelectedModels();
                    if (selectedModels.length != 1) {
                        // Moves go from first to last, the reverse of moving down; models at 2 and
                        // 3 become 1 and 2 without crossing.
                        for (Object modelNode : selectedModels) {
                            mOperations.addMoveModelAction((ModelTreeNode)modelNode, direction, mModelsDocument, mModelFile,
                                    mSortButton, getSelectedFolder(), this.viewer, mEditor.isTemplateTree()
                                    ? Messages.getString("ModelTreePage.MOVE_TEMPLATE_UP_UNDO_TITLE")
                                    : Messages.getString("ModelTreePage.MOVE_MODEL_UP"));
                        }
                        status = mOperations.execute();
                        // Keeps the moved models selected after the batch.
                        setSelection(selectedModels, this.viewer);
                    } else {
                        status = mOperations.doMoveModelAction((ModelTreeNode)selectedModels[0], direction, mModelsDocument,
                                mModelFile, mSortButton, getSelectedFolder(), this.viewer);
                    }
                }
                handleActionResult(status);
            }
        }
    }

    /**
     * Tree viewer rename folder action
     */
    private class RenameAction extends Action {

        public RenameAction() {
            super();
        }

        public RenameAction(String text) {
            super(text);
        }

        @Override
        public void run() {
            // Acts only when the folder tree has focus, whichever way the action was created.
            TreeViewer actViewer = getActiveViewer();
            if ((actViewer != null) && actViewer.equals(mTreeViewer)) {

                // Tells the name validator which key provider, document and node the rename is
                // for, so it checks the new name in that context.
                CellEditor cellEditor = actViewer.getCellEditors()[0];
                if (cellEditor instanceof ModelTreeFolderResourceBundleStringPropertyCellEditor
                        && cellEditor.getValidator() instanceof IValidatorInfoReceiver) {
                    IValidatorInfoReceiver validator = (IValidatorInfoReceiver)cellEditor.getValidator();
                    TreeSelection selection = (TreeSelection)mTreeViewer.getSelection();
                    Object selectedTreeNode = selection.getFirstElement();
                    validator.setInfo(mNameTranslationKeyProvider, mEditor.getDocumentName(), selectedTreeNode, null);
                }
                // canModify is checked when editElement activates the cell editor, so the open
                // editor stays usable after the flag is reset; clicks afterwards can not start a
                // name edit.
                mModifier.setModifiable(true);

                actViewer.editElement(getSelectedFolder(), 0);
                mModifier.setModifiable(false);
            }

        }

    }

    /**
     * Tree viewer refresh action reloading the folder tree from the editor input
     */
    private class RefreshAction extends Action {

        public RefreshAction() {
            super();
        }

        @Override
        public void run() {
            try {
                // Reloads the document from its source; the tree is then set to the new input and
                // expanded, and a CoreException is only logged.
                mEditor.refreshInputDocument();
                mTreeViewer.setInput(mEditor.getDocument());
                mTreeViewer.expandAll();
            } catch (CoreException e) {
                SearchTreePlugin.logError(getClass(), Messages.getString("ModelTreePage.REFRESH_FAILED"), e);
            }
        }
    }

    /**
     * Tree viewer add reference action
     */
    private class AddRefAction extends Action {

        private TreeViewer mActiveViewer;

        public AddRefAction(String text, TreeViewer viewer) {
            super(text);
            this.mActiveViewer = viewer;
        }

        @Override
        public void run() {
            if (this.mActiveViewer != null) {
                IStatus status = null;

                ModelTreeNode selectedNode = getSelectedFolder();
                if (this.mActiveViewer.equals(mTreeViewer)) {
                    // Remembers the last chosen path so the dialog reopens on it after a recursion
                    // warning.
                    String prevInput = ""; // for multiple dialog runs

                    // Candidates are the related projects other than the editor's own.
                    List<IProject> referencedProjects = WorkspaceResourceUtils.getRelatedProjects(mEditor.getProject());

                    referencedProjects.remove(mEditor.getProject());

                    IProject[] refArray = referencedProjects.toArray(new IProject[referencedProjects.size()]);

                    // Containers are rejected, and a file is accepted only if the base filter
                    // accepts it and its name is exactly the search tree file for this tree kind.
                    ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(null, refArray,
                            new WorkbenchResourceType[] { WorkbenchResourceType.MODEL_SEARCH_TREE_FILE }) {
                        @Override
                        public boolean accept(IContainer container) {
                            return false;
                        }

                        @Override
                        public boolean accept(IFile file) {
                            String expected = mEditor.isTemplateTree() ? "templatetree.mst"
                                    : "modelsearchtree.mst";

                            if (super.accept(file) && expected.equals(file.getName())) {
                                return true;
                            }
                            return false;
                        }
                    };
                    // The dialog reopens only after a recursion warning (continue); a successful
                    // add, an error or a cancel ends the loop after one pass.
                    for (;;) {
                        WorkspaceFileDialog inputDialog = new WorkspaceFileDialog(getShell(), filter, "", false, false);
                        inputDialog.setTitle(Messages.getString("ModelTreeEditorUndoRedoOperations.ADD_REF"));
                        if (!StringUtilities.isEmpty(prevInput)) {
                            inputDialog.setInitialSelections(new Object[] { prevInput });
                        }
                        if (inputDialog.open() == Window.OK) {
                            String absoluteFileName = inputDialog.getFileText();

                            // Both paths are put into the same form by toMTextPath so they can be
                            // compared as strings.
                            String refFullPath = DataMappingUtils.toMTextPath(absoluteFileName);
                            String currentPath = DataMappingUtils.toMTextPath(mEditor.getInputFile()
                                    .getFullPath().toOSString());

                            prevInput = absoluteFileName;

                            boolean recursivePath = false;

                            // A reference is recursive if it points at the file being edited, or
                            // if the selected node or any ancestor has the chosen path as its
                            // name; for example, choosing the file that an enclosing reference
                            // node already names gives the warning.
                            if (!currentPath.equals(refFullPath)) {
                                for (TreeNode node = selectedNode; node != null; node = node.getParentNode()) {
                                    String refFile = node.getName();

                                    if (!StringUtilities.isEmpty(refFile)) {
                                        if (refFile.equals(refFullPath)) {
                                            recursivePath = true;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // current path == ref path
                                recursivePath = true;
                            }

                            if (recursivePath) {
                                MessageDialog.openWarning(null, Messages
                                        .getString("ModelTreeEditorUndoRedoOperations.WARNING"), Messages.format(
                                                "ModelTreeEditorUndoRedoOperations.RECURSION", refFullPath));
                                continue;
                            }
                            // An error is both shown to the user and then logged by
                            // handleActionResult.
                            status = mOperations.doAddRefAction(refFullPath, selectedNode, mTreeViewer);

                            if (status.matches(IStatus.ERROR)) {
                                CommonPlugin.displayMessage(getShell(), Messages
                                        .getString("ModelTreeEditorUndoRedoOperations.ERROR"), status.getMessage());
                            }

                        } else {
                            // Cancel gives CANCEL_STATUS, which handleActionResult does not log.
                            status = Status.CANCEL_STATUS;
                        }

                        break;
                    }
                }
                handleActionResult(status);
            }
        }
    }

    /**
     * Shows only folder children; getElements returns the input's folder children, so the document
     * node itself is not a row.
     */
    private class FolderViewerContentProvider implements IStructuredContentProvider, ITreeContentProvider {

        @Override
        public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
        }

        @Override
        public void dispose() {
            // nothing to do
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // nothing to do
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            Object[] children = null;
            if (parentElement instanceof ModelTreeNode) {
                ModelTreeNode node = (ModelTreeNode)parentElement;
                node.isReferenceNode();
                // Non-ModelTreeNode parents give null children.
                children = mOperations.getChildrenByType(node, new NodeType[] { NodeType.folder });
            }
            return children;
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof ModelTreeNode) {
                return ((ModelTreeNode)element).getParentNode();
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            if (element instanceof ModelTreeNode) {
                ModelTreeNode node = (ModelTreeNode)element;
                node.isReferenceNode();
                // Follows the same folder filter as getChildren, so a folder holding only models
                // shows no expand arrow.
                if (node.hasChildren()) {
                    List<TreeNode> children = node.getChildren();
                    for (TreeNode child : children) {
                        if (child.getType().equals(NodeType.folder)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Content provider for model list table viewer
     */
    private class ModelListViewerContentProvider implements IStructuredContentProvider, ITreeContentProvider {

        /**
         * A flat list: the rows are the model nodes of the list document, and null or other input
         * gives null.
         */
        @Override
        public Object[] getElements(Object inputElement) {
            if (inputElement != null) {
                if (inputElement instanceof ModelTreeNode) {
                    return mOperations.getModelNodes((ModelTreeNode)inputElement);
                }
            }
            return null;
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            return null;
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return false;
        }

        @Override
        public void dispose() {
            // nothing to do
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // nothing to do
        }
    }

    /**
     * Label provider for folder tree viewer
     */
    private class FolderViewerLabelProvider extends BaseLabelProvider implements ITableLabelProvider {

        /**
         * Only the name column shows the shared folder icon.
         */
        @Override
        public Image getColumnImage(Object element, int columnIndex) {

            switch (columnIndex) {
            case COLUMN_FOLDER_NAME:
                return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);

            default:
                return null;
            }
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {

            String result = null;

            if (element instanceof ModelTreeNode) {
                ModelTreeNode node = (ModelTreeNode)element;

                switch (columnIndex) {
                case COLUMN_FOLDER_NAME:
                    // Reference nodes show their name followed by the referenced file in brackets.
                    if (node.isReferenceNode()) {
                        result = node.getName() + " [" + node.getRefFile() + "]";
                    } else {
                        result = node.getName();
                    }
                    // A null name becomes an empty string; the description column may stay null.
                    if (result == null) {
                        result = "";
                    }
                    break;

                case COLUMN_FOLDER_DESCRIPTION:
                    result = node.getDescription();
                    break;

                default:
                    result = null;
                }
            }
            // Every column's text, null included, goes through trimResourceKeyLabel before
            // display.
            result = CommonPlugin.trimResourceKeyLabel(result);

            return result;
        }
    }

    /**
     * Table viewer sort models action
     */
    private class SortAction extends Action {

        public SortAction(String text) {
            super(text);
        }

        @Override
        public void run() {
            // Branches on the sort button's check state: checked sorts the list alphabetically
            // through the operations.
            if (mSortButton.getSelection()) {
                ModelTreeNode selectedNode = getSelectedFolder();
                IStatus status = mOperations.doSortModelsAction(selectedNode, mModelsDocument, mModelFile, mTableViewer);
                handleActionResult(status);
            } else {
                ModelTreeNode selectedNode = getSelectedFolder();
                // Unchecked sets the folder back to custom order directly on the node rather than
                // through mOperations, marks the editor dirty and enables sorting again.
                selectedNode.setSortOrder(SortOrder.custom);
                mEditor.markDirty();
                mTableActionsMap.get(Actions.SORT_ACTION).setEnabled(true);
            }
        }
    }

    @Override
    public boolean canDropResourcesTo(ModelTreeNode targetNode) {
        // Files can be dropped on any folder with a manual list; a virtual list accepts them only
        // if it can switch type, because resolveDNDAction switches it to a manual list before
        // adding.
        IFile modelFile = this.mOperations.getModelListFileFromNode(targetNode);
        ModelTreeNode document = this.mEditor.getModelListFromFile(modelFile);
        if (document.isVirtualSearchNode()) {
            return document.canSwitchVirtualNodeType();
        }
        return true;
    }

}
