package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.editor.controller.KeyboardEventHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ChangePageTypeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ConstituteSpanAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerFindReplaceAction;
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
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorShowInsertDataPopupAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.FocusParagraphStyleAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.MediumSelectionDropDownAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.PageLayoutVisualizationAction;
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
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleRulersAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleStructureTreeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ToggleUIContributionAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertLogicAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.OperationConsumer;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerActivation;

/**
 * Content designer page that owns the keyboard contexts and handlers for three scopes: the
 * structure tree, the text editor, and the designer as a whole. It also routes changes from the
 * input and guide UI contribution editors into the controller.
 */
@SuppressWarnings("restriction")
public class ContentDesignerPage extends ContentDesignerComposite
    implements IActionListener, ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {
  private ContentDesignerGraphicalEditor mParentEditor;

  private TreeViewer mStructureTree;
  
  /**
   * Activations are kept apart from the handlers themselves. A scope can then be switched off and
   * on again while each handler is still built only once.
   */
  private List<IHandlerActivation> mTreeHandlerActivations = new ArrayList<IHandlerActivation>();
  private List<IHandlerActivation> mEditorHandlerActivations = new ArrayList<IHandlerActivation>();
  private List<IHandlerActivation> mGlobalHandlerActivations = new ArrayList<IHandlerActivation>();
  
  /**
   * Handlers are collected once while the actions are created. They are activated again each time
   * their scope becomes active.
   */
  private List<ActionHandler> mTreeHandlers = new ArrayList<ActionHandler>();
  private List<ActionHandler> mEditorHandlers = new ArrayList<ActionHandler>();
  private List<ActionHandler> mGlobalHandlers = new ArrayList<ActionHandler>();
  
  private IContextActivation mDesignerContext;
  private IContextActivation mTreeContext;
  private IContextActivation mEditorContext;
  
  /**
   * Cut and copy share one action class; the boolean passed at construction tells them apart.
   */
  private EditorCopyAction mEditorCutAction, mEditorCopyAction;
  private EditorPasteAction mEditorPasteAction;
  private EditorPasteTextAction mEditorPasteTextAction;
  private EditorSelectAllAction mEditorSelectAllAction;
  private EditorDeleteAction mEditorDeleteAction;
  private DesignerRedoAction mRedoAction;
  private DesignerUndoAction mUndoAction;
  private ToggleStructureTreeAction mToggleStructureTreeAction;
  private ToggleUIContributionAction mToggleUIContributionAction;
  private ToggleDesignModeAction mToggleDesignModeAction;
  private SaveTestDocumentAction mSaveTestDocumentAction;
  private SendTestDocumentAction mSendTestDocumentAction;
  private TestInEndUserEditorAction mTestInEndUserEditorAction;
  
  private TreeInsertLogicAction mTreeInsertForeachAction;
  private TreeInsertLogicAction mTreeInsertConditionAction;
  private TreeInsertLogicAction mTreeInsertElseAction;
  private TreeInsertLogicAction mTreeInsertSwitchAction;
  private TreeInsertLogicAction mTreeInsertCaseAction;
  private TreeInsertLogicAction mTreeInsertSwitchElseAction;
  private TreeInsertLogicAction mTreeInsertBlockAction;
  private TreeInsertLogicAction mTreeInsertForEachMarkerAction;
  private TreeInsertLogicAction mTreeInsertVisibleIfMarkerAction;
  private TreeInsertLogicAction mTreeInsertPartSelectorAction;

  private UIContributionEditor mUIContributionEditorInput;
  private UIContributionEditor mUIContributionEditorGuide;

  private IPreferenceStore mPreferenceStore;
  private TestDestinationDropDownAction mTestDestinationDropDownAction;
  
  private ChangePageTypeAction mFirstPageAction;
  private ChangePageTypeAction mFrontPageAction;
  private ChangePageTypeAction mBackPageAction;
  /**
   * Declared as AbstractAction, though createGlobalActions assigns a ChangePageTypeAction for
   * PageType.DEFAULT.
   */
  private AbstractAction mDefaultPageAction;
  private EditorInsertMenuAction mEditorInsertMenuAction;
  private EditorLogicMenuAction mEditorLogicMenuAction;
  private EditorInsertModelAction mEditorInsertModelAction;
  private ShowSpecialCharactersAction mShowSpecialCharactersAction;
  private ConstituteSpanAction mConstituteSpanAction;
  private ToggleResponsivePageModeAction mToggleResponsivePageModeAction;
  private DesignerRefreshAction mRefreshAction;
  private SelectTreeOrEditorAction mSelectTreeOrEditorAction;
  private ShowDestinationAction mShowDestinationAction;
  private MediumSelectionDropDownAction mSelectMediumAction;
  /**
   * Last scope passed to activateContext. deactivateContext never resets it, so it can name a
   * scope that is no longer active.
   */
  private ContextType mContextType;
  private ShowTreeSearchAction mEditorSearchInTreeAction;

  /**
   * Runs only after mPreferenceStore and mStructureTree are set. The first is read at once, and
   * the tree insert actions keep the tree reference they receive here, so assigning another tree
   * later does not reach them.
   */
  private void createGlobalActions() {
    final Shell shell = getShell();

    mRedoAction = new DesignerRedoAction(shell);
    // Undo and redo are registered under their own ids; the other global actions use the
    // single-argument overload.
    registerGlobalAction(mRedoAction, mRedoAction.getId());
    mUndoAction = new DesignerUndoAction(shell);
    registerGlobalAction(mUndoAction, mUndoAction.getId());
    
    mRefreshAction = new DesignerRefreshAction(shell);
    // The refresh action gets this page through a setter rather than its constructor.
    mRefreshAction.setEditor(this);
    registerGlobalAction(mRefreshAction, mRefreshAction.getId());

    // Each toggle starts from its stored visibility flag, so the initial checked state matches the
    // saved layout.
    ToggleRulersAction toggleRulersAction = new ToggleRulersAction(this,
        mPreferenceStore.getBoolean("RULERS_VISIBILITY"));
    registerGlobalAction(toggleRulersAction);
    
    mToggleStructureTreeAction = new ToggleStructureTreeAction(this, mPreferenceStore
        .getBoolean("STRUCTURE_TREE_SECTION_VISIBILITY"));
    registerGlobalAction(mToggleStructureTreeAction);

    mToggleUIContributionAction = new ToggleUIContributionAction(this, mPreferenceStore
        .getBoolean("UI_CONTRIBUTION_SECTION_VISIBILITY"));
    registerGlobalAction(mToggleUIContributionAction);
    
    mTreeInsertForeachAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.FOREACH, shell);
    // Every insert action gets a listener instance of its own from
    // createInsertLogicActionPropertyListener.
    mTreeInsertForeachAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertForeachAction);

    mTreeInsertConditionAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.IF, shell);
    mTreeInsertConditionAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertConditionAction);

    mTreeInsertElseAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.ELSE, shell);
    mTreeInsertElseAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertElseAction);

    mTreeInsertSwitchAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.SWITCH, shell);
    mTreeInsertSwitchAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertSwitchAction);

    mTreeInsertCaseAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.CASE, shell);
    mTreeInsertCaseAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertCaseAction);

    mTreeInsertSwitchElseAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.SWITCH_ELSE, shell);
    mTreeInsertSwitchElseAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertSwitchElseAction);

    mTreeInsertBlockAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.BLOCK, getShell());
    mTreeInsertBlockAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertBlockAction);

    mTreeInsertForEachMarkerAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.FOREACH_MARKER, getShell());
    mTreeInsertForEachMarkerAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertForEachMarkerAction);

    mTreeInsertVisibleIfMarkerAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.VISIBLE_IF_MARKER, getShell());
    mTreeInsertVisibleIfMarkerAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertVisibleIfMarkerAction);

    mTreeInsertPartSelectorAction = new TreeInsertLogicAction(mStructureTree, AbstractPartObject.PartObjectType.PART_SELECTOR, getShell());
    mTreeInsertPartSelectorAction.addPropertyChangeListener(createInsertLogicActionPropertyListener());
    registerGlobalAction(mTreeInsertPartSelectorAction);

    mToggleDesignModeAction = new ToggleDesignModeAction(this, mPreferenceStore
        .getBoolean("DESIGN_MODE_SECTION_VISIBILITY"));
    registerGlobalAction(mToggleDesignModeAction);
    
    mSaveTestDocumentAction = new SaveTestDocumentAction(this);
    registerGlobalAction(mSaveTestDocumentAction);
    
    // Unlike the actions around it, this one gets both the controller and the content designer.
    mTestDestinationDropDownAction = new TestDestinationDropDownAction(shell, getController(), getContentDesigner());
    
    registerGlobalAction(mTestDestinationDropDownAction);
    mSelectMediumAction = new MediumSelectionDropDownAction(this);
    registerGlobalAction(mSelectMediumAction);
    PageLayoutVisualizationAction pageLayoutVisualizationAction = new PageLayoutVisualizationAction(this);
    registerGlobalAction(pageLayoutVisualizationAction);
    
    mSendTestDocumentAction = new SendTestDocumentAction(this, shell);
    registerGlobalAction(mSendTestDocumentAction);

    mTestInEndUserEditorAction = new TestInEndUserEditorAction(this, shell);
    registerGlobalAction(mTestInEndUserEditorAction);
    
    mFirstPageAction = new ChangePageTypeAction(PageType.FIRST, getContentDesigner(), shell);
    registerGlobalAction(mFirstPageAction);
    mFrontPageAction = new ChangePageTypeAction(PageType.FRONT, getContentDesigner(), shell);
    registerGlobalAction(mFrontPageAction);
    mBackPageAction = new ChangePageTypeAction(PageType.BACK, getContentDesigner(), shell);
    registerGlobalAction(mBackPageAction);
    mDefaultPageAction = new ChangePageTypeAction(PageType.DEFAULT, getContentDesigner(), shell);
    registerGlobalAction(mDefaultPageAction);
    
    mEditorInsertMenuAction = new EditorInsertMenuAction(getContentDesigner(), shell);
    registerGlobalAction(mEditorInsertMenuAction);
    
    mEditorLogicMenuAction = new EditorLogicMenuAction(getContentDesigner(), shell);
    registerGlobalAction(mEditorLogicMenuAction);
    
    mShowSpecialCharactersAction = new ShowSpecialCharactersAction(getController(), shell);
    registerGlobalAction(mShowSpecialCharactersAction);

    mConstituteSpanAction = new ConstituteSpanAction(shell, getController());
    registerGlobalAction(mConstituteSpanAction);
    
    DesignerFindReplaceAction findReplace = new DesignerFindReplaceAction(shell);
    findReplace.setController(getController());
    registerGlobalAction(findReplace);

    mToggleResponsivePageModeAction = new ToggleResponsivePageModeAction(getController(), shell);
    registerGlobalAction(mToggleResponsivePageModeAction);
    
    FocusParagraphStyleAction focusParagraphStyle = new FocusParagraphStyleAction(this);
    registerGlobalAction(focusParagraphStyle);
    
    EditorShowInsertDataPopupAction editorShowInserDataPopupAction = new EditorShowInsertDataPopupAction(shell);
    editorShowInserDataPopupAction.setController(getController());
    registerGlobalAction(editorShowInserDataPopupAction);
  }

  /**
   * The service comes from the parent editor's site, so mParentEditor must be set before any
   * context is switched.
   */
  public IContextService getContextService() {
    return (IContextService) mParentEditor.getSite().getService(IContextService.class);
  }
  
  public ContextType getContextType() {
    return mContextType;
  }
  
  /**
   * Tree and editor scopes exclude each other: activating one first deactivates the other's
   * context and handlers. The designer scope is added on top without touching the tree or editor
   * scope. mContextType is updated before the switch, so it always holds the requested scope.
   */
  public void activateContext(ContextType designerContextType) {
    IContextService contextService = getContextService();
    mContextType = designerContextType;
    switch(designerContextType) {
    case TREE:
      // Deactivate the editor scope before activating the tree scope, so editor key bindings
      // cannot fire while the tree has focus.
      contextService.deactivateContext(mEditorContext);
      deactivateHandlers(mEditorHandlerActivations);
      // The returned activation is kept so that deactivateContext or a later switch to EDITOR can
      // release it.
      mTreeContext = contextService.activateContext("de.dorrevia.mtext.tonic.workbench.contentDesigner.tree.context");
      activateHandlers(mTreeHandlers, mTreeHandlerActivations);
      break;
    case EDITOR:
      // Mirror of the TREE case: release the tree bindings before the editor ones take over.
      contextService.deactivateContext(mTreeContext);
      deactivateHandlers(mTreeHandlerActivations);
      mEditorContext = contextService.activateContext("de.dorrevia.mtext.tonic.workbench.contentDesigner.editor.context");
      activateHandlers(mEditorHandlers, mEditorHandlerActivations);
      break;
    case DESIGNER:
      // The global handlers stay active across tree and editor switches, because only this case
      // and deactivateContext(DESIGNER) touch them.
      mDesignerContext = contextService.activateContext("de.dorrevia.mtext.tonic.workbench.contentDesigner.context");
      activateHandlers(mGlobalHandlers, mGlobalHandlerActivations);
      break;
    } 
    
  }
  
  /**
   * Releases exactly one scope. The other scopes and mContextType are left as they are.
   */
  public void deactivateContext(ContextType designerContextType) {
    IContextService contextService = getContextService();
    switch(designerContextType) {
    case TREE:
      contextService.deactivateContext(mTreeContext);
      deactivateHandlers(mTreeHandlerActivations);
      break;
    case EDITOR:
      contextService.deactivateContext(mEditorContext);
      deactivateHandlers(mEditorHandlerActivations);
      break;
    case DESIGNER:
      contextService.deactivateContext(mDesignerContext);
      deactivateHandlers(mGlobalHandlerActivations);
      break;
    }
  }

  /**
   * Moves pending changes from one UI contribution editor into the document. The input flag picks
   * the input editor; otherwise the guide editor is used.
   */
  private void applyUIContributionChanges(boolean input, boolean isPropertyChange) {
    final UIContributionEditor editor = input ? mUIContributionEditorInput : mUIContributionEditorGuide;
    // During undo or redo, returning here keeps the replayed changes from being recorded a second
    // time as new operations.
    if(getController().isUndoRedoExecuting()) {
      return;
    }
    // Skip while the other editor is in the middle of its own compound operation.
    if(!canApplyChanges(editor)) {
      return;
    }
    try {
      final ContentDesignerController controller = getController();
      // Fetched once outside the consumer, so every operation of this apply goes to the same
      // handler.
      final ContentDesignerController.MultipleEditorUIContributionOperationHandler multipleEditorUIContributionOperationHandler = controller.getMultipleEditorUIContributionOperationHandler();
      editor.applyChanges(new OperationConsumer() {      
        @Override
        public void execute(Element target, Operation operation) {
          // Inside a compound operation, operations are only collected in the editor's storage
          // operation and not executed here.
          if (editor.isCompoundOperationExecuting()) {
            editor.getStorageOperation().addOperation(operation);
          } else {
            // While a multi-editor run is active, each operation is also recorded with the handler
            // before it is executed.
            if(multipleEditorUIContributionOperationHandler.isMultipleEditorExecutionActive()) {
              multipleEditorUIContributionOperationHandler.addOperation(operation);
            }
            controller.executeOperation(operation);
          }
        }
      }, isPropertyChange);
    } catch (OperationFailedException ex) {
    }
  }

  private boolean canApplyChanges(UIContributionEditor editor) {
    // The editor running its own compound operation may always apply its changes
    if(editor.isCompoundOperationExecuting()) {
      return true;
    }
    // Otherwise apply only while neither editor runs a compound operation
    return !mUIContributionEditorGuide.isCompoundOperationExecuting() && !mUIContributionEditorInput.isCompoundOperationExecuting();
  }

  /**
   * Only editor-scoped and tree-scoped handlers are created here. They take effect only while
   * their scope is active through activateContext.
   */
  private void createEditorActions() {
    mEditorCutAction = new EditorCopyAction(getShell(), true);
    registerHandler(mEditorCutAction.getActionHandler(), mEditorHandlers);
    mEditorCopyAction = new EditorCopyAction(getShell(), false);
    registerHandler(mEditorCopyAction.getActionHandler(), mEditorHandlers);
    mEditorPasteAction = new EditorPasteAction(getShell());
    registerHandler(mEditorPasteAction.getActionHandler(), mEditorHandlers);
    mEditorPasteTextAction = new EditorPasteTextAction(getShell());
    registerHandler(mEditorPasteTextAction.getActionHandler(), mEditorHandlers);
    mEditorSelectAllAction = new EditorSelectAllAction(getShell());
    registerHandler(mEditorSelectAllAction.getActionHandler(), mEditorHandlers);
    mEditorDeleteAction = new EditorDeleteAction(getShell());
    registerHandler(mEditorDeleteAction.getActionHandler(), mEditorHandlers);
    
    mEditorInsertModelAction = new EditorInsertModelAction(getContentDesigner());
    registerHandler(mEditorInsertModelAction.getActionHandler(), mEditorHandlers);

    // Does nothing when the controller has no keyboard handler.
    defineIgnoredShortcut(getController().getKeyboardHandler());
    
    mSelectTreeOrEditorAction = new SelectTreeOrEditorAction(this); 
    // Registered in both editor and tree lists, so the same handler stays bound whichever of the
    // two scopes is active.
    registerHandler(mSelectTreeOrEditorAction.getActionHandler(), mEditorHandlers);
    registerHandler(mSelectTreeOrEditorAction.getActionHandler(), mTreeHandlers);
    
    mShowDestinationAction = new ShowDestinationAction(this); 
    // Registered in both scopes for the same reason as the select action above.
    registerHandler(mShowDestinationAction.getActionHandler(), mEditorHandlers);
    registerHandler(mShowDestinationAction.getActionHandler(), mTreeHandlers);
    
    mEditorSearchInTreeAction = new ShowTreeSearchAction(mStructureTree, getContentDesigner(), this, "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorSearchInTree");
    // Editor scope only, although the action holds the structure tree it searches in.
    registerHandler(mEditorSearchInTreeAction.getActionHandler(), mEditorHandlers);
    
    createEditorPopupMenu();
  }
  
  /**
   * Tells the editor's keyboard handler to skip this shortcut. A null handler is ignored.
   */
  private void defineIgnoredShortcut(KeyboardEventHandler keyboardHandler) {
    if(keyboardHandler != null) {
      keyboardHandler.addIgnoredShortcut(false, false, false, 46);
    }
  }
}
