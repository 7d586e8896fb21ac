package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.tonic.data.script.DocumentAttachmentHandler;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.OperationContext;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.editor.controller.UndoManager;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ChangePageTypeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ConstituteSpanAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerRedoAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerUndoAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorCopyAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorDeleteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorInsertMenuAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorInsertModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorLogicMenuAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorPasteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorPasteTextAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorSelectAllAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.MediumSelectionDropDownAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.SaveTestDocumentAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.SelectTreeOrEditorAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.SendTestDocumentAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowDestinationAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowSpecialCharactersAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowTreeSearchAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TestDestinationDropDownAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TestInEndUserEditorAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleDesignModeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleResponsivePageModeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleStructureTreeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleUIContributionAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TranslationReviewAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeActivateInEditorAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeActivateInSourceCodeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeChangeModelsLockStateAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCollapseAllAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCollapseSiblingNodesAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCopyAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCutAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeDeleteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExpandAllAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExpandSiblingNodesAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExtractModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExtractOutputSettingsAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertLogicAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertMenuAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeLogicMenuAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveOutAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreePasteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeResolveModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.StructureTreeSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditorUI;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerInformationPresenter;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionDesignerContext;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.InputAreaContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.composites.TreeSearchComposite;
import de.dorrevia.mtext.workbench.common.swt.custom.SashFormKW;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.IHandlerActivation;

/**
 * Page of the content designer holding the structure tree, the content editor and the UI
 * contribution sections in sash forms. It listens to actions and model lock state changes, and
 * supplies the tree data for the tree search.
 */
public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
		ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {

	
	/* ========================================================================
	 * Class constants
	 * ======================================================================== */
	
	private static final int STRUCTURE_TREE_ENTRY_DEFAULT_HEIGHT = 20;
	
	/**
	 * Computed once when the class loads, so a later change of device zoom does not update it. The
	 * divisor uses integer division: a zoom of 150 gives 150/100 = 1 and a zoom of 200 gives 2.
	 * Fractional zoom steps are therefore truncated before dividing the scaled height.
	 */
	private static final int STRUCTURE_TREE_ENTRY_ADJUSTED_HEIGHT = CommonPlugin.autoScaleUpUsingNativeDPI(STRUCTURE_TREE_ENTRY_DEFAULT_HEIGHT)  / (DPIUtil.getDeviceZoom()/100);
	
	/**
	 * Public menu and command identifiers; the string value is what identifies the menu. Changing
	 * a value breaks any code or registration that refers to the old string.
	 */
	public static final String LOGIC_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.logicMenu";
	
	public static final String EDITOR_LOGIC_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorLogicMenu";
	
	public static final String TREE_LOGIC_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeLogicMenu";
	
	public static final String EDITOR_INSERT_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorInsertMenu";
	
	public static final String TREE_INSERT_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.insertMenu";
	
	public static final String TREE_INSERT_INTO_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu";
	
	private static final String TREE_INSERT_BEFORE_MENU_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu";
	
	private static final String TREE_INSERT_AFTER_MENU_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.insertAfterMenu";
	
	public static final String TREE_SEARCH_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.tree.search";
	
	public static final String EDITOR_SEARCH_IN_TREE_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorSearchInTree";
	
	public static final String TREE_SEARCH_IN_EDITOR_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeSearchInEditor";
		
	public static final String COLUMN_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.columnMenu";
	
	public static final String SWITCH_CONTAINER_MENU_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.switchContainerMenu";

	// Contexts of the Content Designer
	public static final String DESIGNER_CONTEXT = "de.dorrevia.mtext.tonic.workbench.contentDesigner.context";
	public static final String DESIGNER_TREE_CONTEXT = "de.dorrevia.mtext.tonic.workbench.contentDesigner.tree.context";
	public static final String DESIGNER_EDITOR_CONTEXT = "de.dorrevia.mtext.tonic.workbench.contentDesigner.editor.context";
	
	/**
	 * These keys name values held in the preference store. Renaming one leaves previously stored
	 * visibility or weight settings unread, and the defaults apply instead.
	 */
	public static final String PREFERENCE_STORE_UI_CONTRIBUTION_SECTION_VISIBILITY = "UI_CONTRIBUTION_SECTION_VISIBILITY";
	public static final String PREFERENCE_STORE_STRUCTURE_TREE_SECTION_VISIBILITY = "STRUCTURE_TREE_SECTION_VISIBILITY";
	public static final String PREFERENCE_STORE_DESIGN_MODE_SECTION_VISIBILITY = "DESIGN_MODE_SECTION_VISIBILITY";
	public static final String PREFERENCE_STORE_STRUCTURE_TREE_SECTION_WEIGHT = "STRUCTURE_TREE_SECTION_WEIGHT";
	public static final String PREFERENCE_STORE_UICONTRIBUTION_CONTENT_COMPOSITE_WEIGHT = "UICONTRIBUTION_CONTENT_COMPOSITE_WEIGHT";
	public static final String PREFERENCE_STORE_UI_CONTRIBUTION_SECTION_WEIGHT = "UI_CONTRIBUTION_SECTION_WEIGHT";
	public static final String PREFERENCE_STORE_CONTENT_SECTION_WEIGHT = "CONTENT_SECTION_WEIGHT";
	
	
	/* ========================================================================
	 * 
	 * Fields
	 * 
	 * ======================================================================== */

	/* The parent graphical editor */
	private ContentDesignerGraphicalEditor mParentEditor;
	private FormToolkit mFormToolkit;
	
	/* The widgets from the UI model */
	/* ---------------------------------------------------------------------- */
	// Main widget
	private Composite mMain;

	/**
	 * The outer sash form between its two panes; its weights are mirrored in
	 * mContentDesignerSashFormWeights.
	 */
	private SashFormKW mContentDesignerSashForm;
	
	/**
	 * The sash form between UI contribution and content; its weights are mirrored in
	 * mUIContributionContentSashFormWeights.
	 */
	private SashForm mUIContributionContentSashForm;

	private TreeViewer mStructureTree;
	
	private TreeSearchComposite mStructureTreeSearchComposite;

	private ContentDesignerEditor mContentDesignerEditor;
	
	/* The active page panel */
	private PagePanel mActivePagePanel;
	
	/* The UI wrapper */
	private ContentDesignerEditorUI mUI;
	
	
	/* The actions for the tree commands */
	/* ---------------------------------------------------------------------- */
	/* Deleting */
	private TreeDeleteAction mTreeDeleteAction;
	
	/* Expanding and collapsing */
	private TreeCollapseAllAction mTreeCollapseAllAction;
	private TreeExpandAllAction mTreeExpandAllAction;
	private TreeCollapseSiblingNodesAction mTreeCollapseSiblingNodesAction;
	private TreeExpandSiblingNodesAction mTreeExpandSiblingNodesAction;
	
	/* The Copy/Cut/Paste actions */
	private TreeCopyAction mTreeCopyAction;
	private TreeCutAction mTreeCutAction;
	private TreePasteAction mTreePasteAction;
	
	/* The Extract Model action */
	private TreeExtractModelAction mTreeExtractModelAction;
	
	/* The Search action */
	private ShowTreeSearchAction mTreeSearchAction;
	
	/* The Extract Output Settings action */
	private TreeExtractOutputSettingsAction mTreeExtractOutputSettingsAction;

	/* The Move Up and Move Down action */
	private TreeMoveAction mTreeMoveUpAction;
	private TreeMoveAction mTreeMoveDownAction;
	private TreeMoveOutAction mTreeMoveOutAction;

	/* Handler activations */
	private List<IHandlerActivation> mTreeHandlerActivations = new ArrayList<IHandlerActivation>();
	private List<IHandlerActivation> mEditorHandlerActivations = new ArrayList<IHandlerActivation>();
	private List<IHandlerActivation> mGlobalHandlerActivations = new ArrayList<IHandlerActivation>();

	/* Action handlers */
	private List<ActionHandler> mTreeHandlers = new ArrayList<ActionHandler>();
	private List<ActionHandler> mEditorHandlers = new ArrayList<ActionHandler>();
	private List<ActionHandler> mGlobalHandlers = new ArrayList<ActionHandler>();


	// The delete button in the treeEditorList panel
	private SimpleActionToolItem mTreeDeleteButton;

	// The Move Up button in the treeEditorList panel
	private SimpleActionToolItem mTreeMoveUpButton;

	// The Move Down button in the treeEditorList panel
	private SimpleActionToolItem mTreeMoveDownButton;

	// The Extract Model button in the treeEditorList panel
	private SimpleActionToolItem mTreeExtractModelButton;

	/* The context activated for the Content Designer */
	private IContextActivation mDesignerContext;
	
	/* The context activated when the focus is on the StructureTree  */
	private IContextActivation mTreeContext;
	
	/* The context activated when the focus is on the Editor */
	private IContextActivation mEditorContext;


	/* The actions for the editor commands */
	/* ---------------------------------------------------------------------- */
	/* The Cut action */
	private EditorCopyAction mEditorCutAction;
	/* The Copy action */
	private EditorCopyAction mEditorCopyAction;

	/* The paste action */
	private EditorPasteAction mEditorPasteAction;

	/* The paste text action */
	private EditorPasteTextAction mEditorPasteTextAction;

	/* The select all action */
	private EditorSelectAllAction mEditorSelectAllAction;

	/* The delete action */
	private EditorDeleteAction mEditorDeleteAction;
	
	/* The Re-Do action */
	private DesignerRedoAction mRedoAction;
	/* The UnDo action */
	private DesignerUndoAction mUndoAction;

	private Map<String, AbstractAction> mGlobalActions = new HashMap<String, AbstractAction>();

	private ToggleStructureTreeAction mToggleStructureTreeAction;

	private ToggleUIContributionAction mToggleUIContributionAction;

	private ToggleDesignModeAction mToggleDesignModeAction;


	private SaveTestDocumentAction mSaveTestDocumentAction;

	private SendTestDocumentAction mSendTestDocumentAction;

	private TestInEndUserEditorAction mTestInEndUserEditorAction;


	private Composite mTreeParent;

	/**
	 * Two entries each, one per pane. SWT's SashForm rejects a weights array whose length differs
	 * from its number of child controls.
	 */
	private int[] mContentDesignerSashFormWeights = new int[2];
	private int[] mUIContributionContentSashFormWeights = new int[2];

	private AbstractElementObject mRootObject;

	private ToolItem mTreeInsertButton;

	private ToolItem mTreeLogicButton;

	private SimpleActionToolItem mTreeSearchButton;
	
	// The insert actions in the insert menu in the treeEditorList panel
	private TreeInsertLogicAction mTreeInsertForeachAction;
	private TreeInsertLogicAction mTreeInsertConditionAction;
	private TreeInsertLogicAction mTreeInsertElseAction;
	private TreeInsertLogicAction mTreeInsertSwitchAction;
	private TreeInsertLogicAction mTreeInsertCaseAction;
	private TreeInsertLogicAction mTreeInsertSwitchElseAction;
	private TreeInsertLogicAction mTreeInsertBlockAction;
	
	// The insert actions for marker logic in the insert menu in the treeEditorList panel
	private TreeInsertLogicAction mTreeInsertForEachMarkerAction;
	private TreeInsertLogicAction mTreeInsertVisibleIfMarkerAction;
	
	// The insert action for PartSelector in the insert menu in the treeEditorList panel
	private TreeInsertLogicAction mTreeInsertPartSelectorAction;
	
	//flag used to inform UIContributionEditor that the editor is updating the Content Designer that no action is required
	protected boolean mInternalUIContributionSelection;

	protected ToolBar mContentToolBar;

	private DataViewProvider mDataViewProvider;
	
	private UIContributionEditor mUIContributionEditorInput;
	
	private UIContributionEditor mUIContributionEditorGuide;

	private final UIContributionDesignerContext mUIContributionEditorContext;

	private Control mUIContributionControl;

	private IPreferenceStore mPreferenceStore;

	protected boolean mDesignModeEnabled;

	private TestDestinationDropDownAction mTestDestinationDropDownAction;
	
	private ContentDesignerInformationPresenter mInformationControlManager;
	
	/**
	 * Keys are Class objects, and Class equality is identity. A lookup with a subclass therefore
	 * does not find actions stored under its superclass.
	 */
	private final HashMap<Class<? extends Element>, List<IAction>> mInsertPopup = new HashMap<Class<? extends Element>, List<IAction>>();
	private final List<IAction> mSpanSecondaryPopupActions = new ArrayList<IAction>();
	private final List<IAction> mSpanSecondaryPopupMarkerActions = new ArrayList<IAction>();
	private final List<IAction> mSpanSecondaryPopupNoteActions = new ArrayList<IAction>();
	private final List<IAction> mSpanSecondaryPopupInlineFieldActions = new ArrayList<IAction>();
	
	private ChangePageTypeAction mFirstPageAction;
	private ChangePageTypeAction mFrontPageAction;
	private ChangePageTypeAction mBackPageAction;
	private AbstractAction mDefaultPageAction;

	private ImageHyperlink mPageTypeHyperlink;

	private ImageHyperlink mResponsiveLayoutTypeHyperlink;

	private EditorInsertMenuAction mEditorInsertMenuAction;

	private EditorLogicMenuAction mEditorLogicMenuAction;

	private Map<Integer, PageType> mPageTypes = new HashMap<Integer, PageType>();

	private EditorInsertModelAction mEditorInsertModelAction;

	private TreeResolveModelAction mTreeResolveModelAction;

	private ShowSpecialCharactersAction mShowSpecialCharactersAction;

	private StyleViewManager mStyleViewManager;

	private ConstituteSpanAction mConstituteSpanAction;

	private TreeChangeModelsLockStateAction mTreeChangeModelsLockStateAction;

	private ContentDesignerEditorStateFlags mEditorStateFlags = null;

	private ToggleResponsivePageModeAction mToggleResponsivePageModeAction;

	private TranslationReviewAction mTranslationReviewAction;
	
	/**
	 * Action is abstract in JFace, hence the empty anonymous subclass. The instance has no text
	 * and no run behaviour of its own.
	 */
	private final IAction SEPARATOR = new Action() {};

	// Global refresh action
   	private DesignerRefreshAction mRefreshAction;

	private ArrayList<String> mPageSectionIds;

	private TreeActivateInEditorAction mTreeActivateInEditorAction;

	private TreeActivateInSourceCodeAction mTreeActivateInSourceCodeAction;

	StructureTreeSelectionProvider mStructureTreeSelectionProvider;

	private SelectTreeOrEditorAction mSelectTreeOrEditorAction;
	
	private ShowDestinationAction mShowDestinationAction;
	
	private MediumSelectionDropDownAction mSelectMediumAction;

	private ContextType mContextType;

	private TreeLogicMenuAction mTreeLogicAction;

	private TreeInsertMenuAction mTreeInsertAction;
	
	/**
	 * One operation context per page, created with the page and not replaced.
	 */
	private OperationContext mOperationContext = new OperationContext();

	private IResourceChangeListener mResourceChangeListener;

	private BaseContext mBaseContext;

	private ResourceLoaderContext mResourceLoaderContext;

	private DocumentAttachmentHandler mDocumentAttachmentHandler;

	private HandlerRegistration mSiteSelectionProviderRegistration;

	private Composite mTreeComposite;

	/** Section containing the tree */
	private Section mTreeSection;

	/** Set of resources affected by the last undo or redo */
	private Set<String> mUndoAffectedResources;

	private UndoManager mUndoManager;

	private ValidationManagerContext mValidationManagerContext;

	private ShowTreeSearchAction mEditorSearchInTreeAction;

	
	
  /* ========================================================================
   * 
   * Constructors
   * 
   * ======================================================================== */
	
	/**
	 * The constructor
	 * 
	 * @param parent The parent composite
	 * @param parentEditor The parent graphical editor
	 * @param focusDispatcher The focus dispatcher
	 */
	public ContentDesignerPage(Composite parent, ContentDesignerGraphicalEditor parentEditor, ContentDesignerFocusDispatcher focusDispatcher) {
	
		// The superclass receives the outer editor returned by getParentEditor(), not the
		// graphical editor passed in. The graphical editor itself is kept separately in
		// mParentEditor.
		super(parent, SWT.NONE, parentEditor.getParentEditor());
		mParentEditor = parentEditor;
		mFormToolkit = mParentEditor.getFormToolkit();
		// These are assigned before initialize so that anything it reads finds them already set.
		// mUIContributionEditorContext is final and can only be assigned in this constructor.
		mUIContributionEditorContext = new UIContributionDesignerContext();
		mEditorStateFlags = new ContentDesignerEditorStateFlags();
		initialize(focusDispatcher);
		
	    // This must stay after initialize. mStructureTree has no initializer, so before that call
	    // it is still null when handed to the drag-and-drop setup.
	    DropListener dropListener = new DropListener();
		new ContentDesignerDND(mStructureTree, dropListener, dropListener);
	}
	
	/** Creates the model change listeners for the UI contributions and returns the created model change listener */
	private ModelListener createUIContributionChangeListener(final boolean input) {

        return new ModelListener() {
            
            @Override
            public void propertiesChanged(BasicModel model, boolean visualChange) {
                // if the model is an UIContribution the UIContributionEditor has executed a command
                // (this command is generating the model changes and doing so calling this method)
                if (canApplyChanges(model, input)) {
                    // Property changes call applyUIContributionChanges with true, while structure
                    // changes below pass false. The visualChange argument does not affect what is
                    // applied.
                    applyUIContributionChanges(input, true);
                }
            }
            
            // Any UIContributionModel is checked first and decided only by whether the matching
            // editor is executing a command, whatever its subtype. Other models pass only when
            // they are the contribution type of this listener's side: input area when input is
            // true, guide otherwise.
            private boolean canApplyChanges(BasicModel model, boolean isInput) {
                if (model instanceof UIContributionModel) {
                    // The captured input flag picks the editor, so a listener made for the input
                    // area never consults the guide editor, and the reverse.
                    final UIContributionEditor editor = input ? mUIContributionEditorInput : mUIContributionEditorGuide;
                    return editor.isExecutingCommand();
                }
                return isInput ? model instanceof InputAreaContributionModel : model instanceof GuideContributionModel;
            }

            @Override
            public void structureChanged(BasicModel model) {
                if (canApplyChanges(model, input)) {
                    applyUIContributionChanges(input, false);
                }
            }
        };
	}

	/**
	 * Registers the supposed part type for the given {@link Part} element if the given operation
	 * is a logic insertion that has not been undone.
	 * 
	 * @param element
	 *            - the element affected by the operation
	 * @param operation
	 *            - the operation applied to the element
	 */
	private void updatePartElemTypesAfterLogicInsertion(Element element, Operation operation) {

		// All four conditions must hold. Only AbstractOperation exposes isUndone, so other
		// Operation types are never registered, and an operation that has been undone does not
		// register its part type again.
		if (element instanceof Part && isInsertLogicOperation(operation) && operation instanceof AbstractOperation
				&& !((AbstractOperation) operation).isUndone()) {
			getPartElementTypes().put(element, getSupposedPartType(operation));
		}
	}

}
