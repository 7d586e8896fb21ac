package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.BuilderOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.swt.ContextMenuManager;
import de.dorrevia.mtext.tonic.workbench.common.operation.OperationUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ConstituteSpanAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerRedoAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerUndoAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorActionAdapter;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorCopyAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorDeleteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorPasteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorPasteTextAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorSelectAllAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TranslationReviewAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeActivateInEditorAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeActivateInSourceCodeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCopyAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCutAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeDeleteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExtractModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExtractOutputSettingsAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveOutAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreePasteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeResolveModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.IReferenceObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditorContentRenderer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditorUI;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.InsertLogicOperation;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.swt.custom.SashFormKW;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.handlers.IHandlerActivation;

public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
    ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {

  private ContentDesignerGraphicalEditor mParentEditor;

  // controls and classes used
  private SashFormKW mContentDesignerSashForm;
  private SashForm mUIContributionContentSashForm;
  private TreeViewer mStructureTree;
  private ContentDesignerEditor mContentDesignerEditor;
  private PagePanel mActivePagePanel;

  // ui of the content designer editor
  private ContentDesignerEditorUI mUI;

  // actions

  // tree actions
  private TreeDeleteAction mTreeDeleteAction;
  private TreeCopyAction mTreeCopyAction;
  private TreeCutAction mTreeCutAction;
  private TreePasteAction mTreePasteAction;
  private TreeExtractModelAction mTreeExtractModelAction;
  private TreeExtractOutputSettingsAction mTreeExtractOutputSettingsAction;
  private TreeMoveAction mTreeMoveUpAction;
  private TreeMoveAction mTreeMoveDownAction;
  private TreeMoveOutAction mTreeMoveOutAction;
  private List<IHandlerActivation> mGlobalHandlerActivations = new ArrayList<>();
  private List<ActionHandler> mTreeHandlers = new ArrayList<>();
  private List<ActionHandler> mEditorHandlers = new ArrayList<>();
  private List<ActionHandler> mGlobalHandlers = new ArrayList<>();

  // editor actions
  private EditorCopyAction mEditorCutAction;
  private EditorCopyAction mEditorCopyAction;
  private EditorPasteAction mEditorPasteAction;
  private EditorPasteTextAction mEditorPasteTextAction;
  private EditorSelectAllAction mEditorSelectAllAction;
  private EditorDeleteAction mEditorDeleteAction;

  // global designer actions
  private DesignerRedoAction mRedoAction;
  private DesignerUndoAction mUndoAction;

  private DesignerRefreshAction mRefreshAction;

  // map with global actions
  private Map<String, AbstractAction> mGlobalActions = new HashMap<>();

  private Composite mTreeParent;

  private AbstractElementObject mRootObject;

  private DataViewProvider mDataViewProvider;

  private UIContributionEditor mUIContributionEditorInput;

  private UIContributionEditor mUIContributionEditorGuide;

  private Control mUIContributionControl;

  private IPreferenceStore mPreferenceStore;

  private TreeResolveModelAction mTreeResolveModelAction;

  private ConstituteSpanAction mConstituteSpanAction;

  private ContentDesignerEditorStateFlags mEditorStateFlags = null;

  private TranslationReviewAction mTranslationReviewAction;

  private TreeActivateInEditorAction mTreeActivateInEditorAction;

  private TreeActivateInSourceCodeAction mTreeActivateInSourceCodeAction;

  private HandlerRegistration mSiteSelectionProviderRegistration;

  @Override
  public void dispose() {
    // remove the listener for locking state changes first
    ContentDesignerController controller = getController();
    if (controller != null) {
      controller.removeLockStateListener(this);
    }

    // deactivate actions
    deactivate();

    // deactivate designer support for the current page
    ContentDesignerPlugin.getDefault().getDesignerSupport().deactivateDesigner(this);
    ContentDesignerPlugin.getDefault().getDesignerSupport().setDesignModeEnabled(this, false);

    // dispose site selection provider
    if (mSiteSelectionProviderRegistration != null) {
      mSiteSelectionProviderRegistration.removeHandler();
      // Cleared so that a later call cannot remove the handler a second time.
      mSiteSelectionProviderRegistration = null;
    }

    // dispose tree actions
    disposeTreeActions();

    // dispose editor actions
    disposeEditorActions();

    // dispose global actions
    disposeGlobalActions();

    deactivateContext(ContextType.EDITOR);
    deactivateContext(ContextType.TREE);
    deactivateContext(ContextType.GLOBAL);

    // dispose model
    if (mRootObject != null) {
      mRootObject.dispose();
    }

    // dispose generic context
    disposeEditorContexts(true);

    if (controller != null) {
      disposeDefaultStyleCollectionInfoMap();
      controller.setValidationManager(null);
      controller.setContentDesigner(null);
    }

    // unregister exception handler
    if (mContentDesignerEditor != null) {
      mContentDesignerEditor.getContentRenderer().setExceptionHandler(null);
      mContentDesignerEditor = null;
    }

    if (mUIContributionEditorInput != null) {
      mUIContributionEditorInput.dispose();
      mUIContributionEditorInput = null;
    }

    if (mUIContributionEditorGuide != null) {
      mUIContributionEditorGuide.dispose();
      mUIContributionEditorGuide = null;
    }

    // The nested UI contribution editors are disposed before the composite itself.
    super.dispose();

    mContentDesignerEditor = null;
    mDataViewProvider = null;
    mActivePagePanel = null;
    mParentEditor = null;
  }

  private void disposeDefaultStyleCollectionInfoMap() {
    getController().disposeDefaultStyleCollectionInfoMap();
  }

  private void disposeEditorActions() {
    unregisterHandlers(mEditorHandlers);
  }

  private void disposeTreeActions() {
    // Iterates a snapshot array so that changes to mTreeHandlers made while unregistering do not
    // disturb the loop.
    for (ActionHandler handler : mTreeHandlers.toArray(new ActionHandler[0])) {
      mTreeDeleteAction.removeActionListener(this);
      unregisterHandler(handler, mTreeHandlers);
    }
  }

  private void disposeGlobalActions() {
    mRefreshAction.setEditor(null);
    unregisterHandlers(mGlobalHandlers);
  }

  /**
   * The context is activated before its handlers, and the global actions are updated last so their
   * state matches the active handlers.
   */
  public void activate() {
    activateContext(ContextType.GLOBAL);
    activateHandlers(mGlobalHandlers, mGlobalHandlerActivations);
    updateGlobalActions();
  }

  /**
   * Hides the find/replace dialog. A failure is ignored so that the global handlers and context
   * are still deactivated.
   */
  public void deactivate() {
    try {
      getController().performAction(ActionCode.SHOW_FIND_REPLACE_DIALOG, Boolean.FALSE);
    } catch (OperationFailedException e) {
    }
    deactivateHandlers(mGlobalHandlerActivations);
    deactivateContext(ContextType.GLOBAL);
  }

  protected void createEditorPopupMenu() {
    Control control = mContentDesignerEditor.getControl();

    // create popup menu and its context
    final MenuManager popupMenu = new MenuManager("#PopUp");
    final ContextMenuManager contextMenuManager = new ContextMenuManager(getUI()
        .getDocumentEditorUI().getContextMenu(), control, popupMenu, getController()
        .getKeyboardHandler());
    Menu menu = popupMenu.createContextMenu(control);

    control.setMenu(menu);
    control.addDisposeListener((e) -> {
      popupMenu.dispose();
    });
    menu.addMenuListener(contextMenuManager);

    control.addMenuDetectListener(new MenuDetectListener() {
      // The insert menu is rebuilt each time the menu is requested. Only the first item is checked
      // because the insert menu is always placed at index 0. The old manager is disposed after
      // removal so repeated openings do not leak menu managers.
      public void menuDetected(MenuDetectEvent e) {
        IContributionItem[] items = popupMenu.getItems();
        if (items.length > 0) {
          if (items[0].getId().equals(
              "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu")) {
            IContributionItem contributionItem = popupMenu.remove(items[0]);
            if (contributionItem != null) {
              contributionItem.dispose();
            }
          }
        }
        MenuManager insertMenu = createInsertEditorMenu();
        popupMenu.insert(0, insertMenu);
      }
    });

    popupMenu.add(createLogicMenu(false));
    popupMenu.add(mConstituteSpanAction);
    popupMenu.add(new Separator());

    // Entries built by the context menu manager end up between the logic and span entries above
    // and the edit actions below. Moving this call changes their position in the menu.
    contextMenuManager.buildMenu();

    // add edit actions
    popupMenu.add(new Separator());
    popupMenu.add(mUndoAction);
    popupMenu.add(mRedoAction);
    popupMenu.add(new Separator());
    popupMenu.add(mEditorCutAction);
    popupMenu.add(mEditorCopyAction);
    popupMenu.add(mEditorPasteAction);
    popupMenu.add(mEditorPasteTextAction);
    popupMenu.add(new Separator());
    popupMenu.add(mEditorDeleteAction);
    popupMenu.add(mEditorSelectAllAction);

    // unregister the context menu manager from the controller when the control is disposed
    HandlerRegistration handlerRegistration =
        getController().addControllerEventListener(contextMenuManager);
    control.addDisposeListener((e) -> {
      handlerRegistration.removeHandler();
    });
  }

  protected void createTreePopupMenu() {
    Control control = mStructureTree.getControl();

    // create popup menu and its context
    final MenuManager popupMenu = new MenuManager("#PopUp");

    // tree handling
    popupMenu.add(createLogicMenu(true));
    popupMenu.add(new Separator());
    popupMenu.add(mTreeActivateInEditorAction);
    popupMenu.add(mTreeActivateInSourceCodeAction);
    popupMenu.add(new Separator());
    popupMenu.add(mTreeMoveUpAction);
    popupMenu.add(mTreeMoveDownAction);
    popupMenu.add(mTreeMoveOutAction);
    popupMenu.add(new Separator());
    popupMenu.add(mTreeExtractModelAction);
    popupMenu.add(mTreeExtractOutputSettingsAction);
    popupMenu.add(mTranslationReviewAction);
    popupMenu.add(new Separator());
    popupMenu.add(mTreeCopyAction);
    popupMenu.add(mTreeCutAction);
    popupMenu.add(mTreePasteAction);
    popupMenu.add(mTreeDeleteAction);

    popupMenu.addMenuListener(new IMenuListener() {

      IPropertyChangeListener mInsertLogicActionPropertyListener;

      {
        mInsertLogicActionPropertyListener = createInsertLogicActionPropertyListener();
      }

      public void menuAboutToShow(IMenuManager manager) {
        // Invoked with a null event before each showing so the insert logic actions are updated
        // for the current tree selection.
        mInsertLogicActionPropertyListener.propertyChange(null);

        IContributionItem[] items = popupMenu.getItems();
        List<String> menuIdentifiers =
            Arrays.asList(new String[] {
                "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu",
                "de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu",
                "de.kwoft.mtext.tonic.workbench.contentdesigner.insertAfterMenu",
                "de.dorrevia.mtext.tonic.workbench.contentdesigner.columnMenu", "deriveColumns" });

        // remove existing insert logic and column actions from menu. We don't know which and how
        // many existing actions exists in the menu and also we don't know the correct position in
        // the menu
        for (int i = 0; i < 4; i++) {
          if (items.length > i) {
            if (menuIdentifiers.contains(items[i].getId())) {
              IContributionItem contributionItem = popupMenu.remove(items[i]);
              if (contributionItem != null) {
                contributionItem.dispose();
              }
            }
          }
        }

        // calculate the first position for the logic actions in the popup menu
        int insertIndex = 0;

        boolean canInsertIntoMenu =
            canInsertMenu("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu");
        boolean canInsertOnIndexMenu =
            canInsertMenu("de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu");
        if (canInsertIntoMenu || canInsertOnIndexMenu) {
          AbstractObject selected = getMenuTreeSelection();

          if (canInsertIntoMenu) {
            MenuManager insertIntoMenu =
                createInsertMenu(selected, "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu");
            popupMenu.insert(insertIndex, insertIntoMenu);
            insertIndex++;
          }

          if (canInsertOnIndexMenu) {
            MenuManager insertBeforeMenu =
                createInsertMenu(selected, "de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu");
            MenuManager insertAfterMenu =
                createInsertMenu(selected, "de.kwoft.mtext.tonic.workbench.contentdesigner.insertAfterMenu");
            popupMenu.insert(insertIndex, insertBeforeMenu);
            popupMenu.insert(insertIndex + 1, insertAfterMenu);
            insertIndex = insertIndex + 2;
          }
        }

        IContributionItem item = createColumnActions();
        if (item != null) {
          popupMenu.insert(insertIndex, item);
        }

        // Switch container
        int switchContainerMenuIndex = popupMenu.indexOf(mTreeExtractModelAction.getId()) - 1;
        if (popupMenu.getItems().length > switchContainerMenuIndex) {
          String id = popupMenu.getItems()[switchContainerMenuIndex].getId();

          if ("de.dorrevia.mtext.tonic.workbench.contentdesigner.switchContainerMenu".equals(id)) {
            IContributionItem contributionItem =
                popupMenu
                    .remove("de.dorrevia.mtext.tonic.workbench.contentdesigner.switchContainerMenu");
            if (contributionItem != null) {
              contributionItem.dispose();
            }
          }
        }

        MenuManager switchContainerMenu = createSwitchContainerMenu();
        if (switchContainerMenu != null) {
          popupMenu.insertBefore(mTreeExtractModelAction.getId(), switchContainerMenu);
        }

        // Resolve model
        popupMenu.remove(mTreeResolveModelAction.getId());
        if (mTreeResolveModelAction.isEnabled()) {
          popupMenu
              .insertAfter(mTreeExtractModelAction.getId(), mTreeResolveModelAction);
        }

        // Review
        popupMenu.remove(mTranslationReviewAction.getId());
        if (mTranslationReviewAction.isEnabled()) {
          popupMenu.insertAfter(mTreeExtractOutputSettingsAction.getId(),
              mTranslationReviewAction);
        }
      }
    });

    Menu menu = popupMenu.createContextMenu(control);

    control.setMenu(menu);
    control.addDisposeListener((e) -> {
      popupMenu.dispose();
    });
  }

  public IAction getAction(String actionID) {
    // Editor actions are wrapped lazily and cached, so later calls with the same id return the
    // same adapter. For example, "ActionCode.UNDO" is looked up as ActionCode UNDO. An unknown
    // name after the prefix makes ActionCode.valueOf throw IllegalArgumentException. When the
    // editor has no such action, null is returned and nothing is cached, so the lookup is repeated
    // on the next call.
    AbstractAction result = mGlobalActions.get(actionID);
    if (result == null) {
      if (actionID.startsWith("ActionCode.")) {
        de.dorrevia.mtext.tonic.module.Action action =
            mUI.getDocumentEditorUI().getAction(
                ActionCode.valueOf(actionID.substring("ActionCode.".length())),
                de.dorrevia.mtext.tonic.module.Action.ANY_PARAMETER);
        if (action != null) {
          result = new EditorActionAdapter(getShell(), action);
          mGlobalActions.put(actionID, result);
        }
      }
    }
    return result;
  }

  public ContentDesignerController getController() {
    return (ContentDesignerController) mContentDesignerEditor.getController();
  }

  public void toggleStructureTree() {
    // Redraw is switched off so that the hide/show and the relayout appear as one change. The
    // finally block turns it back on even if the layout throws.
    mContentDesignerSashForm.setRedraw(false);
    try {
      mTreeParent.setVisible(!mTreeParent.isVisible());
      mContentDesignerSashForm.layout(true, true);
      // The stored value is read back from the control after toggling, so it records the actual
      // new state.
      mPreferenceStore.setValue("STRUCTURE_TREE_SECTION_VISIBILITY",
          mTreeParent.isVisible());
    } finally {
      mContentDesignerSashForm.setRedraw(true);
    }
  }

  public void toggleRulers() {
    ContentDesignerEditorContentRenderer contentRenderer =
        ((ContentDesignerEditor) getSWTEditor()).getContentRenderer();
    contentRenderer.setRulersVisible(!contentRenderer.isRulersVisible());

    // The state is stored after toggling, so the preference matches what is now shown.
    mPreferenceStore.setValue("RULERS_VISIBILITY",
        contentRenderer.isRulersVisible());
  }

  public void toggleUIContribution() {
    mUIContributionContentSashForm.setRedraw(false);
    try {
      mUIContributionControl.setVisible(!mUIContributionControl.isVisible());
      // Unlike the structure tree toggle, this layout does not go through all descendants.
      mUIContributionContentSashForm.layout(true, false);
      mPreferenceStore.setValue("UI_CONTRIBUTION_SECTION_VISIBILITY",
          mUIContributionControl.isVisible());
    } finally {
      mUIContributionContentSashForm.setRedraw(true);
    }
  }

  public List<IReferenceObject> getReferencedModels() {
    // Always returns a new list, empty when there is no root object. Callers may modify it.
    List<IReferenceObject> result = new ArrayList<>();

    if (mRootObject != null) {
      List<IReferenceObject> referencedChildren = mRootObject.getReferencedChildren();
      result.addAll(referencedChildren);
    }

    return result;
  }

  public void dirtyPropertyChanged() {
    // The tree is not refreshed while an operation is in progress, so it is not rebuilt in the
    // middle of a change.
    if (!mEditorStateFlags.isOperationInProgress() && !mStructureTree.getTree().isDisposed()) {
      CommonPlugin.syncExec(new Runnable() {
        @Override
        public void run() {
          mStructureTree.refresh();
        }
      });
    }
  }

  protected boolean isInsertOperation(Operation operation) {
    // Comment changes, builder operations and inserted logic are treated like inserts.
    if (OperationUtils.isOperationType(operation, "Element.Insert")
        || OperationUtils.isOperationType(operation, "Span.Insert")
        || operation instanceof BuilderOperation
        || operation instanceof AbstractElement.SetCommentOperation
        || operation instanceof InsertLogicOperation) {
      return true;
    }
    return false;
  }

  protected boolean isDeleteOperation(Operation operation) {
    if (OperationUtils.isOperationType(operation, "Element.Delete")) {
      return true;
    }
    return false;
  }

  protected boolean isModifyPartOperation(Operation operation) {
    // Changes to a part's for-each, alias or visibility condition.
    if (OperationUtils.isOperationType(operation, "AbstractPart.ForEach")
        || OperationUtils.isOperationType(operation, "AbstractPart.ForEachAlias")
        || OperationUtils.isOperationType(operation, "AbstractPart.VisibleIf")) {
      return true;
    }
    return false;
  }

  protected boolean isExtractModelOperation(Operation operation) {
    if (OperationUtils.isOperationType(operation, "ExtractModelOperation.Name")) {
      return true;
    }
    return false;
  }

  protected boolean isInsertLogicOperation(Operation operation) {
    // Wrapping elements in a part is counted together with inserting logic.
    if (OperationUtils.isOperationType(operation, "WrapElementsWPartOperation.Name")
        || OperationUtils.isOperationType(operation, "InsertLogicOperation.Name")) {
      return true;
    }
    return false;
  }
}
