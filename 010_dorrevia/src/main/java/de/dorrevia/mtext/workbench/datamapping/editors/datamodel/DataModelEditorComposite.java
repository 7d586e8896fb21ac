/*
 * Builds the data model editor panel: a node tree on the left, and on the right a details editor
 * plus a node-script section. Tree selection drives selectionChanged. That method picks or reuses
 * a details composite by node kind, fills the section titles and loads the node script. Add,
 * rename and remove events from the content composite are passed on to the script helper. The
 * class also activates an Eclipse context and a command handler that moves focus between the tree
 * and the right part, records the last focused right-part control through a display FocusOut
 * filter, opens the node a marker points to, and offers radio actions for the translation locale.
 * mLoading suppresses selection updates and dirty notifications while setInput runs.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNode.ScriptType;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetaDataModel;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.util.ScriptPathUtil;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.TranslationDirtyStateListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.util.DataModelValidationResourceBundleHelper;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.AbstractEditorComposite;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.AbstractDataModelNodeDetailsComposite.DataModelNodeDetailsType;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor.NodeChangeType;
import de.dorrevia.mtext.workbench.datamapping.refactoring.DataModelTranslationCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.internal.core.text.FileCharSequenceProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.services.IServiceWithSources;

/**
 * Registers itself with its own content composite for both tree selection and model change events.
 * mSashForm, mVerticalSplit, mLeftPart, mRightPart and mMainDetailsComposite are inherited and are
 * built by super.initialize.
 */
public class DataModelEditorComposite extends AbstractEditorComposite implements
    IDataModelNodeSelectionListener, IDataModelEditorCompositeListener
{
  /**
   * gotoMarker compares against this marker type; for such markers it also selects the reported
   * line in the validation script of a leaf node.
   */
  private static final String VALIDATION_ERROR_MARKER_TYPE = "de.dorrevia.mtext.tonic.workbench.contentDesigner.MTextTonicRuntimeError";

  /**
   * Context id activated in activateContext, so key bindings scoped to this editor page apply
   * while it is active.
   */
  private static final String CONTENT_EDITOR_PAGE_GLOBAL = "de.dorrevia.mtext.workbench.datamodeleditor.contentPageGlobal";
  /**
   * Command id given to SelectLeftOrRightPartAction; its handler is bound to this id in
   * activateHandlers.
   */
  private static final String SELECT_TREE_OR_EDITOR_ID = "de.dorrevia.mtext.workbench.datamodeleditor.selectTreeOrEditor";
  /**
   * Activation token kept so that deactivateContext can undo it; null whenever the context is not
   * active.
   */
  protected IContextActivation mContentEditorContext;
  /**
   * Activations made by the last activateHandlers call; deactivateHandlers undoes each one and
   * clears the list.
   */
  private List<IHandlerActivation> mHandlerActivations = new ArrayList<>();
  /**
   * Handlers added through registerHandler; they only take effect once activateHandlers binds
   * them.
   */
  private List<ActionHandler> mHandlers = new ArrayList<>();
  protected DataModelContentComposite mContentComposite;
  protected AbstractDataModelNodeDetailsComposite mCurrentEditor;
  /**
   * True only while setInput runs; selectionChanged and the dirty listener ignore events
   * meanwhile.
   */
  protected boolean mLoading;
  protected DataModelTreeContentProvider mDataModelTreeContentProvider;
  /**
   * When false, no NodeScriptEditorHelper is created and selectionChanged skips script loading, so
   * mNodeScriptEditorHelper stays null.
   */
  protected boolean mAllowModelEditing;
  private Composite mScriptEditorPart;
  private NodeScriptEditorHelper mNodeScriptEditorHelper;
  /**
   * Translate actions keyed by "_Translate" + locale, so each locale gets a single action that
   * later calls reuse.
   */
  private final Map<String, IAction> mActionMap = new HashMap<String, IAction>();
  /**
   * The same translate actions in creation order; run() walks this list to keep exactly one of
   * them checked.
   */
  private final List<IAction> mTranslateActions = new ArrayList<IAction>();
  /**
   * null stands for the default language, both here and in getTranslateAction.
   */
  private Locale mCurrentLocale = null;
  protected IDataModelEditor mEditor;
  private SelectLeftOrRightPartAction mSelectLeftOrRightCompositeAction;
  /**
   * Display-wide FocusOut filter; a dispose listener on mSashForm removes it again.
   */
  private Listener mFocusListener;
  /**
   * Right-part control that last lost focus; the focus toggle returns to it when leaving the tree.
   */
  private Control mLastFocused;

  public DataModelEditorComposite(Composite parent, IDataModelEditor editor,
      FormToolkit formToolkit, DataModelTreeContentProvider dataModelTreeContentProvider,
      boolean allowModelEditing)
  {
    // Fields are assigned before initialize because initialize reads mEditor, mAllowModelEditing
    // and mDataModelTreeContentProvider. addFocusListener runs last because it needs the sash form
    // that initialization creates.
    super(parent, formToolkit);
    mEditor = editor;
    mDataModelTreeContentProvider = dataModelTreeContentProvider;
    mAllowModelEditing = allowModelEditing;
    initialize();
    formToolkit.adapt(this);
    addFocusListener();
  }

  @Override
  protected void initialize()
  {
    // super.initialize creates the split containers. The script panel must exist before the helper
    // is bound to mScriptEditorPart.
    super.initialize();
    // Right part
    createRightScriptPanel(mVerticalSplit);
    if (mAllowModelEditing)
    {
      mNodeScriptEditorHelper = new NodeScriptEditorHelper(mEditor, mScriptEditorPart,
          ScriptType.NODE);
    }

    mFormToolkit.adapt(mSashForm);
    mSashForm.setBackground(SystemColor.WIDGET_BACKGROUND);
    // Left part
    createDataModelContentComposite(mLeftPart, mDataModelTreeContentProvider);

    // Runs with null to bring the right side into its empty state: any details editor is disposed,
    // the helper loads null, and the script section is hidden.
    selectionChanged(null);

    createActions();
    // activateContext also activates the registered handlers, so createActions has to register
    // them first.
    activateContext();
  }

  private void createActions()
  {
    // The action is only registered here; its handler starts to work when activateHandlers binds
    // it to the command id.
    this.mSelectLeftOrRightCompositeAction = new SelectLeftOrRightPartAction();
    mSelectLeftOrRightCompositeAction.setEnabled(true);
    registerHandler(this.mSelectLeftOrRightCompositeAction.getActionHandler());
  }

  /**
   * Command action that toggles keyboard focus between the tree and the right part (the second
   * child of the sash form).
   */
  public class SelectLeftOrRightPartAction extends Action
  {
    ActionHandler mActionHandler;

    public SelectLeftOrRightPartAction()
    {
      setActionDefinitionId(SELECT_TREE_OR_EDITOR_ID);
    }

    @Override
    public void run()
    {
      if (mContentComposite.getTreeViewer().getTree().isFocusControl())
      {
        // The remembered control may be disposed or disabled after the details editor was
        // replaced, so a new target is searched in that case.
        if ((mLastFocused == null) || mLastFocused.isDisposed() || !mLastFocused.isEnabled())
        {
          mLastFocused = findFirstControlInRightPart();
        }
        mLastFocused.forceFocus();

      }
      else
      {
        mContentComposite.getTreeViewer().getTree().forceFocus();
      }

    }

    /**
     * Depth-first search over the right part. Children are pushed in reverse so they pop in their
     * visual order. StyledText and Combo are composites but count as leaves. For a CTabFolder only
     * the selected tab's control is searched. The first enabled control that is not a Label or
     * Sash and not excluded from its GridData layout wins. If none is found, the right part itself
     * is returned.
     */
    private Control findFirstControlInRightPart()
    {
      Control res = null;
      Deque<Control> children = new LinkedList<Control>();
      children.push(mSashForm.getChildren()[1]);
      while (!children.isEmpty())
      {
        Control child = children.pop();
        if (((child instanceof Composite) && !(child instanceof StyledText) && !(child instanceof Combo)))
        {
          if (child instanceof CTabFolder)
          {
            CTabFolder tab = (CTabFolder) child;
            Control tabItem = tab.getItem(tab.getSelectionIndex()).getControl();
            if (tabItem instanceof Composite)
            {
              Control[] items = ((Composite) tabItem).getChildren();
              for (int i = items.length - 1; i >= 0; i--)
              {
                children.push(items[i]);
              }
            }
          }
          else
          {
            Control[] items = ((Composite) child).getChildren();
            for (int i = items.length - 1; i >= 0; i--)
            {
              children.push(items[i]);
            }
          }
        }
        else
        {
          // GridData.exclude marks a control that the layout hides, so such controls are skipped
          // along with disposed and disabled ones.
          if ((child != null) && !(child instanceof Label) && !(child instanceof Sash)
              && !child.isDisposed() && child.isEnabled() && ((child.getLayoutData() == null)
                  || !(child.getLayoutData() instanceof GridData) || !((GridData) child
                      .getLayoutData()).exclude))
          {
            res = child;
            break;
          }
        }
      }

      if (res == null)
      {
        res = mSashForm.getChildren()[1];
      }

      return res;

    }

    /**
     * Created lazily and kept, so registerHandler and any later unregisterHandler refer to the
     * same handler instance.
     */
    public ActionHandler getActionHandler()
    {
      if (mActionHandler == null)
      {
        mActionHandler = new ActionHandler(this);
      }
      return mActionHandler;
    }
  }

  public void addFocusListener()
  {
    // Runs for focus-out events of every control on the display. It walks up the parent chain to
    // decide whether the control lies inside the right part, and only such controls are
    // remembered.
    mFocusListener = new Listener()
    {

      @Override
      public void handleEvent(Event event)
      {
        if (!(event.widget instanceof Control))
        {
          return;
        }

        boolean isRightPartChild = false;
        for (Control control = (Control) event.widget; control != null; control = control
            .getParent())
        {
          if (control == mSashForm.getChildren()[1])
          {
            isRightPartChild = true;
            break;
          }
        }

        if (isRightPartChild)
        {
          mLastFocused = (Control) event.widget;
        }

      }
    };

    // A display filter is used because the focus-out must be seen for any nested control, not just
    // for this composite.
    getDisplay().addFilter(SWT.FocusOut, mFocusListener);

    // The filter is tied to the sash form's lifetime, so it does not outlive the widgets it
    // inspects through mSashForm.getChildren().
    mSashForm.addDisposeListener(new DisposeListener()
    {

      @Override
      public void widgetDisposed(DisposeEvent e)
      {
        getDisplay().removeFilter(SWT.FocusOut, mFocusListener);
      }
    });
  }

  public void activateContext()
  {
    // Deactivating first means that repeated calls replace the activations instead of stacking
    // them.
    deactivateContext();
    IContextService contextService = (IContextService) getService(IContextService.class);
    if (contextService != null)
    {
      mContentEditorContext = contextService.activateContext(CONTENT_EDITOR_PAGE_GLOBAL);
    }
    activateHandlers();
  }

  public void deactivateContext()
  {
    // Handlers are released before the context, the reverse of activateContext.
    deactivateHandlers();
    if (mContentEditorContext != null)
    {
      mContentEditorContext.getContextService().deactivateContext(mContentEditorContext);
      mContentEditorContext = null;
    }

  }

  protected void deactivateHandlers()
  {
    for (IHandlerActivation handlerActivation : mHandlerActivations)
    {
      IHandlerService handlerService = handlerActivation.getHandlerService();
      handlerService.deactivateHandler(handlerActivation);
    }
    mHandlerActivations.clear();
  }

  protected void activateHandlers()
  {
    // Each registered handler is bound under its action's definition id. Without a handler service
    // nothing is activated and mHandlerActivations stays empty.
    IHandlerService handlerService = (IHandlerService) getService(IHandlerService.class);
    if (handlerService != null)
    {
      for (ActionHandler handler : mHandlers)
      {
        String actionDefinitionId = handler.getAction().getActionDefinitionId();
        IHandlerActivation handlerActivation = handlerService.activateHandler(actionDefinitionId,
            handler);
        mHandlerActivations.add(handlerActivation);
      }
    }

  }

  protected void registerHandler(final ActionHandler handler)
  {
    mHandlers.add(handler);
  }

  protected void unregisterHandler(final ActionHandler handler)
  {
    mHandlers.remove(handler);
  }

  /**
   * Looks services up on the editor part's site. Without an editor it returns null, and context
   * and handler activation are skipped.
   */
  public IServiceWithSources getService(Class service)
  {
    if (mEditor != null)
    {
      return (IServiceWithSources) mEditor.getEditorPart().getSite().getService(service);
    }
    return null;
  }

  private void createRightScriptPanel(Composite parent)
  {
    GridData scriptPartGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    // createSection returns the section's client composite; its parent is the Section, which gets
    // the layout data (minimum height 150) and the shared expansion listener.
    mScriptEditorPart = SWTUtils.createSection(parent, mFormToolkit,
        Messages.getString("LeafNodeDetailsComposite.LABEL_NODE_COMPUTED"),
        Section.TWISTIE | Section.COMPACT | Section.EXPANDED | Section.TITLE_BAR | Section.NO_TITLE_FOCUS_BOX,
        scriptPartGridData);
    mScriptEditorPart.setLayout(new GridLayout());
    Section scriptSection = (Section) mScriptEditorPart.getParent();
    GridData scriptLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    scriptLayoutData.minimumHeight = 150;
    scriptSection.setLayoutData(scriptLayoutData);
    scriptSection.addExpansionListener(mExpansionListener);
  }

  /**
   * The vertical split is hidden only when the script section and the details section are both
   * hidden; setRightPartVisible applies the same rule from the other side.
   */
  protected void setScriptEditorPartVisible(boolean visible)
  {
    mScriptEditorPart.getParent().setVisible(visible);
    if (!visible && !mRightPart.getParent().getVisible())
    {
      mVerticalSplit.setVisible(false);
    }
    else
    {
      mVerticalSplit.setVisible(true);
    }
  }

  protected void setRightPartVisible(boolean visible)
  {
    mRightPart.getParent().setVisible(visible);
    if (!visible && !mScriptEditorPart.getParent().getVisible())
    {
      mVerticalSplit.setVisible(false);
    }
    else
    {
      mVerticalSplit.setVisible(true);
    }
  }

  @Override
protected String getStructureSectionTitle()
  {
    return Messages.getString("DataModelEditorComposite.StructureSection");
  }

  protected boolean hasOtherInfo()
  {
    return false;
  }

  /**
   * This composite is passed in as the selection listener and is also added as a listener for
   * structure events.
   */
  protected void createDataModelContentComposite(Composite parent,
      DataModelTreeContentProvider dataModelTreeContentProvider)
  {
    mContentComposite = new DataModelContentComposite<>(parent, mEditor,
        mFormToolkit, dataModelTreeContentProvider, this);
    mContentComposite.addDataModelEditorCompositeListener(this);
  }

  public DataModelContentComposite getContentComposite()
  {
    return mContentComposite;
  }

  public void setInput(IDataModelNodeHolder dataModel)
  {
    // mLoading makes selection events fired by mContentComposite.setInput be ignored. After the
    // finally block, selectionChanged runs once with whatever node ends up selected. The language
    // resources are set up only for non-null input.
    mLoading = true;
    try
    {
      mContentComposite.setInput(dataModel);
      if (dataModel != null)
      {
        mLanguageResourceBaseName = getLanguageResourceBaseName(dataModel.getNode());
        setupProjectLanguages();
      }
    }
    finally
    {
      mLoading = false;
    }

    selectionChanged(mContentComposite.getSelectedNode());
  }

  /**
   * The node is not used; the name comes from the workspace path of the edited file.
   */
  protected DocumentName getLanguageResourceBaseName(DataModelNode node)
  {
    return PathUtil.toDocumentName(mEditor.getEditedFile().getFullPath());
  }

  public IDataModelNodeHolder getInput()
  {
    return mContentComposite.getInput();
  }

  @Override
  public void dispose()
  {
    // The details editor is disposed while mContentComposite still exists, because
    // disposeCurrentEditor removes its listener from it. The translation listener is disconnected
    // after super.dispose.
    deactivateContext();
    disposeCurrentEditor();

    if (mNodeScriptEditorHelper != null)
    {
      mNodeScriptEditorHelper.dispose();
      mNodeScriptEditorHelper = null;
    }
    if (mContentComposite != null)
    {
      mContentComposite.dispose();
      mContentComposite = null;
    }
    super.dispose();

    if (mTranslationDirtyStateListener != null)
    {
      mTranslationDirtyStateListener.disconnect(true);
      mTranslationDirtyStateListener = null;

    }

  }

  @Override
  public void selectionChanged(IDataModelNodeHolder selectedNode)
  {
    // Skipped while loading or once the details area is disposed. Redraw is turned off during the
    // rebuild and restored in finally, even if loading throws.
    if (!mLoading && !mMainDetailsComposite.isDisposed())
    {
      mMainDetailsComposite.setRedraw(false);
      try
      {
        updateDetailsSectionText(selectedNode);
        createDetailEditor(selectedNode);
        DataModelNode node = selectedNode != null ? selectedNode.getNode() : null;

        if (mAllowModelEditing)
        {
          mNodeScriptEditorHelper.doLoad(node);
          updateScriptSectionTitleAndVisibility(node);
        }
      }
      finally
      {
        mMainDetailsComposite.setRedraw(true);
      }
    }
  }

  /**
   * The section is hidden for null and root nodes. Otherwise its title states whether the node is
   * a value-bearing leaf or a content node.
   */
  private void updateScriptSectionTitleAndVisibility(DataModelNode node)
  {
    Section section = (Section) mScriptEditorPart.getParent();
    if(canShowScriptSection(node))
    {
        section.setVisible(true);
      String nodeName = mDataModelTreeContentProvider.getText(node);
      if (node.canHaveValue())
      {
        // Blatt-Knoten
        section.setText(Messages.getString("LeafNodeDetailsComposite.LABEL_NODE_COMPUTED") + " " +
            nodeName);
      }
      else
      {
        // Inhaltsknoten
        section.setText(Messages.getString("ParentNodeDetailsComposite_LABEL_NODE_COMPUTED") + " " +
            nodeName);
      }

      section.layout();
    }
    else
    {
      // Root-Knoten
      section.setVisible(false);
    }

    // A recursive layout of the parent makes the neighbouring sections reflow after the visibility
    // or title change.
    section.getParent().layout(true, true);
  }

  /**
   * True only for non-null nodes that have a parent, meaning every node except the root.
   */
  protected boolean canShowScriptSection(DataModelNode node)
  {
    if(node != null && node.getParentNode()!= null){
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * With null input, a null node or no content provider the title keeps its previous text.
   */
  protected void updateDetailsSectionText(IDataModelNodeHolder selectedNode)
  {
    if (selectedNode != null && selectedNode.getNode() != null
        && mDataModelTreeContentProvider != null)
    {
      String title = Messages.getString("DataModelEditorComposite.DetailSection") + ": " +
          mDataModelTreeContentProvider.getText(selectedNode.getNode());
      Section section = (Section) mRightPart.getParent();
      section.setText(title);
      section.layout();

    }
  }

  /**
   * Node kind: no parent gives EMPTY, canHaveValue gives LEAF, otherwise PARENT. The current
   * composite is reused when its type and system flag match; isMetadataNode does not take part in
   * that check. For example, moving from one leaf to another reuses the LEAF composite and only
   * loads the new node, while moving to the root replaces it with an EMPTY one. A newly created
   * composite is registered for model change events before it is loaded.
   */
  protected void createDetailEditor(IDataModelNodeHolder node)
  {
    AbstractDataModelNodeDetailsComposite result = null;
    if (node != null)
    {
      DataModelNode dataModelNode = node.getNode();

      DataModelNodeDetailsType type;

      if (dataModelNode.getParentNode() == null)
      {
        type = DataModelNodeDetailsType.EMPTY;
      }
      else if (dataModelNode.canHaveValue())
      {

        type = DataModelNodeDetailsType.LEAF;
      }
      else
      {
        type = DataModelNodeDetailsType.PARENT;
      }
      boolean isMetadataNode = (dataModelNode instanceof MetadataNode)
          || ((Object) dataModelNode instanceof MetaDataModel);
      boolean isSystemNode = ((dataModelNode instanceof MetadataNode) && ((MetadataNode) dataModelNode)
          .isSystemNode());
      // Create new composite
      if ((mCurrentEditor != null) && type.equals(mCurrentEditor.getType()) &&
          (mCurrentEditor.isSystemNode() == isSystemNode))
      {
        result = mCurrentEditor;
      }
      else
      {
        disposeCurrentEditor();
        TreeViewer treeViewer = mContentComposite == null ? null : mContentComposite
            .getTreeViewer();
        result = DataModelNodeDetailsFactory.createDataModelNodeDetails(type, mRightPart,
            mFormToolkit, mEditor, treeViewer, isSystemNode, isMetadataNode);
        mContentComposite.addDataModelEditorCompositeListener(result);
      }
    }
    else
    {
      disposeCurrentEditor();
    }
    // The layout runs before load so that a new composite is sized before it is filled.
    mRightPart.layout();
    mCurrentEditor = result;
    if (mCurrentEditor != null)
    {
      mCurrentEditor.load(node == null ? null : node.getNode());
    }

  }

  /**
   * The listener is removed before disposal so that model events no longer reach the disposed
   * composite.
   */
  private void disposeCurrentEditor()
  {
    if (mCurrentEditor != null)
    {
      mContentComposite.removeDataModelEditorCompositeListener(mCurrentEditor);
      mCurrentEditor.dispose();
      mCurrentEditor = null;
    }
  }

  @Override
  public void nodeRemoved(IDataModelNodeHolder node)
  {
    // Removal only affects the script helper's view of the structure; the selection is handled by
    // the content composite.
    dataModelStructureChanged();

  }

  @Override
  public void nodeRenamed(IDataModelNodeHolder node)
  {
    // The renamed node's title text and script section heading are refreshed before the structure
    // change is passed on.
    updateDetailsSectionText(node);
    updateScriptSectionTitleAndVisibility(node.getNode());
    dataModelStructureChanged();
  }

  @Override
  public void nodeAdded(IDataModelNodeHolder parentNode)
  {
    // Selecting the parent afterwards rebuilds the details for it, so the right part matches the
    // changed structure.
    dataModelStructureChanged();
    selectionChanged(parentNode);
  }

  @Override
  public void nodeDescriptionChanged(IDataModelNodeHolder node)
  {
    if (mNodeScriptEditorHelper != null)
    {
      mNodeScriptEditorHelper.dataModelNodeDescriptionChanged();
    }
  }

  @Override
  public void nodePropertiesChanged(IDataModelNodeHolder node)
  {
    // Only the current details composite reloads; the script section is left as it is.
    if (mCurrentEditor != null)
    {
      mCurrentEditor.reload();
    }
  }

  /**
   * Without model editing there is no helper, and the notification is dropped.
   */
  protected void dataModelStructureChanged()
  {
    if (mNodeScriptEditorHelper != null)
    {
      mNodeScriptEditorHelper.dataModelStructureChanged();
    }

  }

  public boolean selectNode(String nodePath, boolean includesRoot)
  {
    return mContentComposite.selectNode(nodePath, includesRoot);
  }

  /**
   * Search markers: the marker's character range in the edited file is mapped to a node path,
   * which is selected without the root. Other markers: the path is taken from NODE_PATH, or
   * derived from the JSDT script path, then decoded and selected including the root. After that
   * the marker goes to the matching script editor.
   */
  public void gotoMarker(IMarker marker)
  {
    try
    {

      if ("org.eclipse.search.searchmarker".equals(marker.getType()))
      {
        IFile file = mEditor.getEditedFile();
        // A non-numeric attribute makes parseInt throw NumberFormatException, which the
        // IllegalArgumentException clause below catches and logs.
        int start = Integer.parseInt(marker.getAttribute("charStart").toString());
        int end = Integer.parseInt(marker.getAttribute("charEnd").toString());
        FileCharSequenceProvider provider = new FileCharSequenceProvider();
        CharSequence chs = provider.newCharSequence(file);
        try
        {
          String nodePath = NodePathFinder.findNodeNamePathToDataNode(chs, start, end);
          if (nodePath != null)
          {
            selectNode(nodePath, false);
          }
        }
        finally
        {
          // The char sequence is released in finally even when no node path is found.
          provider.releaseCharSequence(chs);
        }
        return;
      }

      Map attributes = marker.getAttributes();
      String path = (String) attributes
          .get("NODE_PATH");
      if (path == null)
      {
        path = ScriptPathUtil.getNodePathFromScriptPath((String) attributes
            .get("org.eclipse.wst.jsdt.debug.core.script_path"));
      }
      if (path != null)
      {
        selectNode(ScriptPathUtil.decodeNodePath(path), true);
      }

      // Ggf. die fehlerhafte Zeile im Validierungsskript markieren
      if (marker.getType().equals(VALIDATION_ERROR_MARKER_TYPE))
      {
        if (mCurrentEditor instanceof LeafNodeDetailsComposite)
        {
          // Marker line numbers start at 1, so the value is made 0-based. A missing attribute
          // defaults to 1, which gives 0, and negative results are clamped to 0.
          int lineNumber = marker.getAttribute(IMarker.LINE_NUMBER, 1) - 1;
          if (lineNumber < 0)
          {
            lineNumber = 0;
          }

          LeafNodeDetailsComposite detailsComposite = ((LeafNodeDetailsComposite) mCurrentEditor);
          detailsComposite.selectScriptEditor(ScriptType.DATANODE_VALIDATION);
          NodeScriptEditorHelper nodeScriptEditor = detailsComposite
              .getNodeScriptEditor(ScriptType.DATANODE_VALIDATION);
          StyledText styledText = nodeScriptEditor.getScriptEditor().getViewer()
              .getTextWidget();
          // The check on lines.length keeps line numbers past the end of the script text from
          // selecting anything; such markers fall through to the generic routing below.
          String[] lines = styledText.getText().split(styledText.getLineDelimiter());
          if (lines.length > lineNumber)
          {
            int charCounter = 0;
            int delimiterLength = styledText.getLineDelimiter().length();
            for (int i = lineNumber - 1; i >= 0; i--)
            {
              // The start offset of the target line is the sum of the lengths of all earlier lines
              // plus one delimiter for each. For example, with lines "ab" and "cde" and a
              // one-character delimiter, line index 1 starts at offset 3.
              charCounter += lines[i].length() + delimiterLength;
            }
            styledText.setSelection(charCounter, charCounter + lines[lineNumber].length());
            styledText.showSelection();
            // The return keeps the generic routing below from moving the selection that was just
            // set.
            return;
          }

        }
      }

      if (path != null)
      {
        // NODE scripts belong to this composite's own helper; every other script type is opened in
        // the current details composite's script editors.
        ScriptType scriptType = ScriptPathUtil.getScriptType(path);
        if (scriptType != ScriptType.NODE)
        {
          ((LeafNodeDetailsComposite) mCurrentEditor).selectScriptEditor(scriptType);
          ((LeafNodeDetailsComposite) mCurrentEditor).getNodeScriptEditor(scriptType)
              .gotoMarker(marker);
        }
        else
        {
          if (mNodeScriptEditorHelper != null)
          {
            mNodeScriptEditorHelper.gotoMarker(marker);
          }
        }
      }

    }

    catch (CoreException | IOException | NoSuchElementException | IllegalArgumentException e)
    {
      // Errors are logged; the selection keeps whatever state the steps before the failure left.
      CommonPlugin.logError(getClass(), "Error by selecting marker.", e);
    }
  }

  protected void addKey(Set<InternationalLabel> result,
      DataModelValidationResourceBundleHelper dataModelResourceBundleHelper, String key)
  {
    // The key must be set first because the free translation key is computed from the helper's
    // current value key.
    dataModelResourceBundleHelper.setCurrentValueKey(key);
    result.add(new InternationalLabel(dataModelResourceBundleHelper.getFreeTranslationResourceKey()));
  }

  protected DataModelTranslationCollector getTranslationCollector(IDataModelNodeHolder root)
  {
    return new DataModelTranslationCollector(root);
  }

  @Override
  protected TranslationDirtyStateListener getTranslationDirtyStateListener()
  {

    // Created once and cached in the inherited field. A dirty notification marks the node
    // description changed unless input is loading. The translated entries map each resource key to
    // its label from the collector's default labels for the current input; a CoreException yields
    // null.
    if (mTranslationDirtyStateListener == null)
    {
      mTranslationDirtyStateListener = new TranslationDirtyStateListener()
      {

        protected void dirtyStateChanged(IFile element, boolean isDirty)
        {
          if (isDirty && !mLoading)
          {
            mEditor.nodeChanged(NodeChangeType.DESCRIPTION);
          }

        }

        protected Map<String, InternationalLabel> getTranslatedEntries()
        {
          DataModelTranslationCollector translationCollector = getTranslationCollector(getInput());
          InternationalLabelList internationalLabelList = new InternationalLabelList();
          try
          {
            translationCollector.getDefaultLabelList(internationalLabelList);
            HashMap<String, InternationalLabel> translated = new HashMap<String, InternationalLabel>();
            for (InternationalLabel entry : internationalLabelList)
            {
              // When a resource key appears twice, the later label replaces the earlier one.
              translated.put(entry.getResourceKey(), entry);
            }
            return translated;

          }
          catch (CoreException e)
          {
            return null;
          }
        }

      };
    }
    return mTranslationDirtyStateListener;
  }

  public IAction getAction(String actionID)
  {
    return mActionMap.get(actionID);
  }

  public IAction getTranslateAction(final Locale locale)
  {
    // The id uses the locale's toString form; for example Locale.GERMAN gives "_Translatede" and
    // null gives "_Translatenull". The action is created once, and its checked state is recomputed
    // on every call so it matches mCurrentLocale.
    final String actionID = "_Translate" + locale;
    IAction result = getAction(actionID);
    if (result == null)
    {
      String caption = locale == null ? Messages
          .getString("DataModelEditorComposite.DEFAULT_LANGUAGE") : locale.getDisplayName();
      result = new Action(caption, IAction.AS_RADIO_BUTTON)
      {
        @Override
        public void run()
        {
          // Radio behaviour is done by hand: every translate action is unchecked except the one
          // that ran.
          for (int i = 0; i < mTranslateActions.size(); i++)
          {
            IAction action = mTranslateActions.get(i);
            action.setChecked(action == this);
          }
          DataModelEditorComposite.this.setCurrentLocale(locale);
          DataModelEditorActionBarContributor.setDefaultLocale(locale);
        }
      };
      result.setId(actionID);
      mActionMap.put(actionID, result);
      mTranslateActions.add(result);
    }
    result.setChecked((mCurrentLocale == null && locale == null)
        || (mCurrentLocale != null && mCurrentLocale.equals(locale)));
    return result;
  }

  public Locale getCurrentLocale()
  {
    return this.mCurrentLocale;
  }

  public void setCurrentLocale(Locale locale)
  {
    // The tree is refreshed so labels show in the new locale, then the selection is reapplied so
    // the details and script sections reload.
    mCurrentLocale = locale;
    getContentComposite().getTreeViewer().refresh();
    selectionChanged(mContentComposite.getSelectedNode());
  }

  public TreeViewer getTreeViewer()
  {
    return mContentComposite.getTreeViewer();
  }

  public NodeScriptEditorHelper getNodeScriptEditorHelper()
  {
    return mNodeScriptEditorHelper;
  }
}
