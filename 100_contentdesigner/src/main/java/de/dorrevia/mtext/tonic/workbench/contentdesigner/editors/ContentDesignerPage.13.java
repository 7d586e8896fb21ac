package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.data.DesignModeContext;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.editor.controller.DefaultDocumentProvider;
import de.dorrevia.mtext.tonic.editor.controller.DocumentProvider;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.Editor;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractTreeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveOutAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.TestCaseManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractSpanItemObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.SpanObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ContentDesignerSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionDesignerContext;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootModel;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.services.IDisposable;

/**
 * Editor page that keeps the structure tree, the content designer editor and the UI contribution
 * context in step. It receives tree action callbacks so selections made by those actions can be
 * marked internal.
 */
public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
        ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider
{
  /**
   * Parent editor
   */
  private ContentDesignerGraphicalEditor mParentEditor;
  
  /**
   * Structure tree
   */
  private TreeViewer mStructureTree;
  
  /**
   * Generic content designer editor
   */
  private ContentDesignerEditor mContentDesignerEditor;
  
  /**
   * Structure tree root object
   */
  private AbstractElementObject mRootObject;
  
  /**
   * Flag whether a selection within the UI contribution view was caused internally
   * (not by user input)
   */
  protected boolean mInternalUIContributionSelection;
  
  /**
   * The UI contribution designer context
   */
  private final UIContributionDesignerContext mUIContributionEditorContext;
  
  /**
   * Flag whether design mode is enabled 
   */
  protected boolean mDesignModeEnabled;
  
  /**
   * Aggregates various flags that are used by the content designer editor
   */
  private ContentDesignerEditorStateFlags mEditorStateFlags = null;
  
  /**
   * Sets the forced visibility of a part
   * @param part part object
   * @param visibility new visibility: true -> force visible; false -> force hidden; null -> no forced visibility
   */
  private void setPartVisibility(AbstractPartObject part, Boolean visibility)
  {
    // Update test case
    TestCaseManager manager = getTestCaseManager();
    TestCase activeTestCase = manager.getActiveTestCase();
    if (activeTestCase != null) // There may be no test case selected
    {
      // Forced visibilities are kept in a separate map per design mode state, so a change affects
      // only the current mode.
      Map<AbstractPart, Boolean> map = activeTestCase.getForceVisibilityMap(mDesignModeEnabled);
      AbstractPart partElement = (AbstractPart)part.getElement();
      // Null removes the entry, so the part falls back to its normal visibility. The test case is
      // marked dirty in both cases.
      if (visibility == null)
        map.remove(partElement);
      else
        map.put(partElement, visibility); 
      // Without an active test case only the model object changes, and nothing is persisted.
      manager.setDirty(true);
    }
    
    // Update object
    part.setForceVisible(visibility);
  }
  
  /**
   * Refreshes the editor. This method is called after elements were inserted or removed. The element that should be
   * selected afterwards may be provided - if it is <code>null</code> the previous selection is restored. 
   * @param element {@link Element} to select after the refresh 
   */
  private void refresh(Element element)
  {
    if (mRootObject != null)
    {
      ContentDesignerController controller = getController();
      // The caret is only shown in filled empty regions if the editor control currently has the
      // focus.
      boolean showCaret = mContentDesignerEditor.getControl().equals(Display.getDefault().getFocusControl());
      // With a target element, the caret position is captured before instantiation. Otherwise it
      // is captured after reformatting (see below), so it refers to the reformatted document.
      boolean restoreCaret = element != null ? controller.storeCaretPositionInfo() : false;
      boolean storeTreeState = getDataViewProvider().storeTreeState();
      try
      {
        // Validation is bracketed so that endValidation runs even when instantiation or
        // reformatting throws.
        controller.beginValidation();
        try
        {
          // Instantiate and reformat
          AbstractElement dom = mRootObject.getElement();
          getContentDesigner().instantiate(dom);
          controller.fireInstantiationFinished();
          controller.reformatDocument();
          controller.fillEmptyRegions(dom, showCaret);
          
          // Store caret position if not already stored
          if (!restoreCaret && element == null)
            restoreCaret = controller.storeCaretPositionInfo();
          
          // Reload structure tree and data view 
          reloadStructureTree(element);
          changeDataViewCurrentInstance(true);
          
          // Update forced visibilities
          TestCaseManager manager = getTestCaseManager();
          TestCase testCase = manager.getActiveTestCase();
          // Reloading creates new model objects, so the forced visibilities of the active test
          // case are applied again.
          if (testCase != null)
            updateForceVisibility(mRootObject, testCase.getForceVisibilityMap(mDesignModeEnabled));
        }
        finally
        {
          controller.endValidation(); 
        }
      }
      finally
      {
        // Restore the stored caret position and data view tree state
        if (restoreCaret)
          controller.applyCaretPositionInfo();
        if (storeTreeState)
          getDataViewProvider().restoreTreeState();
      }
    }
  }
  
  /**
   * Informs content designer selection listeners. This method is called when the structure tree selection has been
   * modified.
   */
  protected void fireContentDesignerSelectionChanged()
  {
    ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
    if (selectionProvider instanceof ContentDesignerSelectionProvider)
      ((ContentDesignerSelectionProvider)selectionProvider).fireSelectionChanged();
  }

  /**
   * Informs content designer selection listeners about an inline field selection.
   */
  protected void fireContentDesignerInlineFieldSelection()
  {
    ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
    if (selectionProvider instanceof ContentDesignerSelectionProvider)
      ((ContentDesignerSelectionProvider)selectionProvider).fireInlineFieldSelection();
  }

  /**
   * Loads content into editor
   * @param element root element - may be <code>null</code>
   * @param root root object that contains the element - may be <code>null</code>
   * @param readOnly flag whether editor is read only
   */
  public void load(Element element, Root root, boolean readOnly)
  {
    mStructureTree.getTree().setRedraw((false));
    try
    {
      // The previous flag is kept so that a nested load does not clear a flag set by an outer
      // caller.
      boolean editorSelectionAlreadyIgnored = mEditorStateFlags.isIgnoreEditorSelection();
      mEditorStateFlags.setIgnoreEditorSelection(true);
      try
      {
        ContentDesignerController controller = getController();
        
        // Set read only flag
        controller.setReadOnly(readOnly);
        
        // The editor control is hidden when there is no document.
        mContentDesignerEditor.getControl().setVisible(root != null);
        if (root != null)
        {
          DocumentProvider documentProvider = new DefaultDocumentProvider(root);
          mContentDesignerEditor.setDocuments(documentProvider);
        }
        
        getPartElementTypes().clear();
        getFilePartRefMap().clear(); // Clear the map between part references and files on every load
        mUIContributionEditorContext.setCurrentFile(getCurrentTemplateFile());
        if (element != null)
        {
          // Build up models
          Element rootElement = element.getParent() == null ? element : element.getParent();
          mUIContributionEditorContext.setRoot(root);
          setRootObject(ObjectFactory.createModelObjectTree(rootElement, mUIContributionEditorContext.getRootModel(),
                  controller, getContentDesigner()));
          controller.setRootElement(rootElement);
          
          // Set tree elements
          List<AbstractObject> rootChildren = mRootObject.getChildren();
          AbstractObject input;
          // For a root or root part with children, the first child becomes the tree input, so the
          // root node itself is not shown. An empty root shows the root object.
          if (((element instanceof Root) || (element instanceof RootPart)) && (rootChildren.size() > 0))
            input = rootChildren.get(0);
          else
            input = mRootObject;
          Object oldInput = mStructureTree.getInput();
          mStructureTree.setInput(input);
          mStructureTree.expandToLevel(1);
          // The old model is disposed only after the viewer has switched to the new input.
          if (oldInput != null)
            ((AbstractElementObject)oldInput).dispose();
        }
        else
        {
          // With no element, the tree input becomes null and the selection provider loses its
          // root.
          setRootObject(null);
          mUIContributionEditorContext.setRoot(null);
          mStructureTree.setInput(mRootObject);
        }
        controller.showProperties(root != null);
      }
      finally
      {
        if (!editorSelectionAlreadyIgnored)
          mEditorStateFlags.setIgnoreEditorSelection(false);
      }
    }
    finally
    {
      // Redraw is re-enabled in finally so a failed load does not leave the tree frozen.
      mStructureTree.getTree().setRedraw(true);
    }
  }
  
  public IFile getCurrentFile()
  {
    return getContentDesigner().getCurrentFile();
  }
  
  public IFile getCurrentTemplateFile()
  {
    return getContentDesigner().getCurrentTemplateFile();
  }

  public Editor getSWTEditor()
  {
    return mContentDesignerEditor;
  }

  public void reloadStructureTree(Object selectedElement)
  {
    reloadStructureTree(selectedElement, true);
  }

  /**
   * Reloads the content designer structure tree.
   * @param selectedElement element of the structure tree that should be selected - may be <code>null</code>
   * @param preserveSelection flag whether selection in structure tree shall be preserved if possible
   */
  public void reloadStructureTree(Object selectedElement, boolean preserveSelection)
  {
    // Only do this if edit part has been initialized
    if (mRootObject != null)
    {
      Element element = mRootObject.getElement();
      
      // Partly re-create editor context (re-creates roots model)
      mUIContributionEditorContext.setCurrentFile(getCurrentTemplateFile());
      // Setting the root rebuilds the roots model, which needs the design mode. The context reads
      // the flag on each call and is popped in finally.
      ContextRegistry.getInstance().push(DesignModeContext.class, new DesignModeContext()
          {
            @Override
            public boolean isDesigModeEnabled()
            {
              return ContentDesignerPage.this.isDesignModeEnabled();
            }
          });
      try
      {
        // Mark the UI contribution selection as internal while the root is set
        mInternalUIContributionSelection = true;
        mUIContributionEditorContext.setRoot(element.getRoot());
      }
      finally
      {
        mInternalUIContributionSelection = false;
        ContextRegistry.getInstance().pop(DesignModeContext.class);
      }
      
      // Reload structure tree
      List toExpand = new ArrayList();
      if (selectedElement != null)
        toExpand.add(selectedElement);
      reloadStructureTree(toExpand, element, preserveSelection);
    }
  }

  /**
   * Reloads the content designer structure tree.
   * @param selectedElements List of elements that should be selected after the reload; empty if no selection has to
   *        be made
   * @param element element from which the model object tree is built
   * @param preserveSelection flag whether selection in structure tree shall be preserved if possible
   */
  private void reloadStructureTree(List selectedElements, Element element, boolean preserveSelection)
  {
    Tree tree = mStructureTree.getTree();
    
    // First collect elements with forced visibility
    Map<Element, Boolean> map = new HashMap<>();
    // Forced visibilities are read from the old model, keyed by element, before it is replaced.
    // They are then copied onto the new objects.
    StructureTreeUtils.getItemsWithForcedVisibility(mRootObject, map);
    
    RootModel rootModel = mUIContributionEditorContext.getRootModel();
    // Part reference to file entries are rebuilt while the model object tree is created.
    getFilePartRefMap().clear(); // Clear the map between part references and files on every tree reload
    AbstractElementObject newRootObject = ObjectFactory.createModelObjectTree(element, rootModel, getController(),
            getContentDesigner());
    setRootObject(newRootObject);
    StructureTreeUtils.setItemsWithForcedVisibility(mRootObject, map);
    tree.setRedraw(false); // stop redrawing (we don't need it while we reload the tree and adapt
                           // the selection)
    try
    {
      // Save old state (expanded elements and selection)
      List<StructureTreeUtils.StructureTreePath> expanded = StructureTreeUtils.getExpandedTreePaths(mStructureTree);
      List<StructureTreeUtils.StructureTreePath> selected = StructureTreeUtils.getSelectedTreePaths(mStructureTree);
      
      List<AbstractObject> rootChildren = mRootObject.getChildren();
      AbstractObject structureTreeInput;
      if (((element instanceof Root) || (element instanceof RootPart)) && (rootChildren.size() > 0))
        structureTreeInput = rootChildren.get(0);
      else
        structureTreeInput = mRootObject;
      Object oldInput = mStructureTree.getInput();
      // Returns the previous flag value, which is restored in finally so nested calls keep the
      // outer state.
      boolean setInternalTreeSelection = mEditorStateFlags.setInternalTreeSelection(true);
      try
      {
        mStructureTree.setInput(structureTreeInput);
        
        // The old input is disposed only if it is a different object from the new one, so a reused
        // input stays alive.
        if ((oldInput != null) && (oldInput != structureTreeInput))
          ((AbstractElementObject)oldInput).dispose();
        
        StructureTreeUtils.expandStructureTree(expanded, mStructureTree, selectedElements);
        StructureTreeUtils.selectInStructureTree(selected, mStructureTree, selectedElements, preserveSelection);
        // The property view is refreshed only when the input object changed.
        if ((oldInput != null) && (oldInput != structureTreeInput))
          refreshPropertyView();
      }
      finally
      {
        mEditorStateFlags.setInternalTreeSelection(setInternalTreeSelection);
      }
    }
    finally
    {
      tree.setRedraw(true);
    }
  }

  /**
   * Sets root element and updates all dependent objects
   * @param rootObject root object - may be <code>null</code>
   */
  private void setRootObject(AbstractElementObject rootObject)
  {
    mRootObject = rootObject;
    
    // Update selection provider
    ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
    // Only a content designer selection provider tracks the root object. Other providers are left
    // untouched.
    if (selectionProvider instanceof ContentDesignerSelectionProvider)
      ((ContentDesignerSelectionProvider)selectionProvider).setRootObject(getRootObject());
  }
  
  /**
   * Selects the structural object of the tree that corresponds to a DOM element.
   * @param element DOM element
   */
  public void selectElement(Object element)
  {
    selectElement(element, true);
  }
  
  /**
   * Selects the structural object of the tree that corresponds to a DOM element.
   * @param element DOM element
   * @param internalSelection flag whether the tree selection is marked as internal while selecting
   */
  private void selectElement(Object element, boolean internalSelection)
  {
    // Requires a loaded model. An element without a tree object selects nothing.
    AbstractObject object = mRootObject.findByElement(element);
    if (object != null)
    {
      List<AbstractObject> selection = new ArrayList<>();
      selection.add(object);
      select(selection, internalSelection, false);
    }
  }
  
  /**
   * Select elements in structure tree.
   * @param selection selected {@link Element} objects or their generated ids
   * @param root root of structure tree
   * @param textSelection identifies selected text area, may be <code>null</code>
   */
  private void selectObjects(List selection, AbstractObject root, TextSelection textSelection)
  {
    if (root == null)
      return;
    List<AbstractObject> toSelect = new ArrayList<>();
    for (Object o : selection)
    {
      // Entries may be generated ids or elements. Anything else yields a null id.
      Long id = o instanceof Long ? (Long)o : (o instanceof AbstractElement ? ((AbstractElement)o).getGeneratedId(): null);
      AbstractObject obj = root.findByGeneratedId(id);
      if (obj != null) 
      {
        // In case of spans: if a specific text area is selected determine the span items
        // and select them individually
        if (obj instanceof SpanObject)
        {
          // Caret position
          if (textSelection == null)
          {
            TreePosition caretPosition = getController().getCaretPosition();
            AbstractSpanItemObject spanItem = getSpanItemObjectByTreePosition(caretPosition, (SpanObject)obj);
            if (spanItem != null)
              toSelect.add(spanItem);
            else
              toSelect.add(obj);
          }
          // Text or tag selection
          else
          {
            // Check if we have a selection of a tag
            TreePosition startPosition = textSelection.getStartPosition();
            TreePosition endPosition = textSelection.getEndPosition();
            Object element = obj.getElement();
            if (element instanceof Element)
            {
              TreePosition elementTreePosition = new TreePosition((Element)element);
              // Begin is at the begin of the element
              if (elementTreePosition.equalElement(startPosition))
              {
                // Complete tag is selected
                if (elementTreePosition.equalElement(endPosition))
                {
                  AbstractSpanItemObject spanItemObjectStart = getSpanItemObjectByTreePosition(startPosition, (SpanObject)obj);
                  AbstractSpanItemObject spanItemObjectEnd = getSpanItemObjectByTreePosition(endPosition, (SpanObject)obj);
                  if ((spanItemObjectEnd != null) && (spanItemObjectStart != null))
                  {
                    List<AbstractSpanItemObject> spanItemObjects = StructureTreeUtils.getSpanItemObjects((SpanObject)obj, spanItemObjectStart, spanItemObjectEnd);
                    toSelect.addAll(spanItemObjects);
                  }
                  else
                  {
                    toSelect.add(obj);
                  }
                }
                // Select begin tag item
                else
                {
                  AbstractSpanItemObject spanItemObject = getSpanItemObjectByTreePosition(startPosition, (SpanObject)obj);
                  if (spanItemObject != null)
                  {
                    List<AbstractSpanItemObject> spanItemObjects = StructureTreeUtils.getSpanItemObjects((SpanObject)obj, spanItemObject, true);
                    toSelect.addAll(spanItemObjects);
                  }
                  else
                  {
                    toSelect.add(obj);
                  }
                }
              }
              // End is at the end of the element
              else if (elementTreePosition.equalElement(endPosition))
              {
                AbstractSpanItemObject spanItemObject = getSpanItemObjectByTreePosition(endPosition, (SpanObject)obj);
                if (spanItemObject != null)
                {
                  List<AbstractSpanItemObject> spanItemObjects = StructureTreeUtils.getSpanItemObjects((SpanObject)obj, spanItemObject, false);
                  toSelect.addAll(spanItemObjects);
                }
                else
                {
                  toSelect.add(obj);
                }
              }
              else
              {
                List<AbstractSpanItemObject> allSpanItemObjects = StructureTreeUtils.getAllSpanItemObjects((SpanObject)obj); 
                if (!Utils.isEmpty(allSpanItemObjects))
                  toSelect.addAll(allSpanItemObjects);
                else
                  toSelect.add(obj);
              }
            }
          }
        }
        // Select element as-is
        else
        {
          toSelect.add(obj);
        }
      }
    }
    // Collapses the tree before selecting and marks the selection as internal.
    select(toSelect, true);
  }

  private AbstractSpanItemObject getSpanItemObjectByTreePosition(TreePosition caretPosition, SpanObject spanObject)
  {
    Span span = (Span)spanObject.getElement();
    AbstractPartInstance instance = getController().getCurrentInstance();
    ExceptionCollector exceptionCollector = new ExceptionCollector();
    
    // Collect exceptions raised during evaluation; if any occur, no result is returned
    ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionCollector);
    try
    {
      // Clamps the caret offset to the span length for the current instance. For example, offset
      // 12 in a span of length 10 is looked up as 10, so a stale caret past the end still maps to
      // a position.
      int offset = Math.min(caretPosition.getOffset(), span.length(instance));
      
      // Evaluating the length reports errors to the pushed collector instead of throwing. A span
      // that failed to evaluate yields no item, and callers fall back to selecting the whole span.
      if (exceptionCollector.hasExceptions())
        return null;
      
      Span.CharPosition charPosition = span.getCharPosition(offset, caretPosition.isInclusive(),
          instance, caretPosition.getSpanItemId());

      int itemIndex = charPosition.getItemIndex();
      SpanItem itemToSelect = (SpanItem)span.getItems().get(itemIndex);
      // A marker holds its own items, so the lookup descends one level to select the inner item.
      // If the inner item is null, the marker itself stays selected.
      if (itemToSelect instanceof Marker)
      {
        Marker marker = (Marker)itemToSelect;
        Marker.MarkerCharPosition markerCharPosition = marker.getCharPosition(
            charPosition.getItemOffset(), caretPosition.isInclusive(), instance,
            caretPosition.getSpanItemId());

        int markerItemIndex = markerCharPosition.getItemIndex();
        SpanItem markerItemToSelect = (SpanItem)marker.getItems().get(markerItemIndex);
        if (markerItemToSelect != null)
          itemToSelect = markerItemToSelect;
      }
      
      // Check whether an exception happened within last two method calls.
      // If so, we assume the outcome is unreliable - and not return a result.
      AbstractSpanItemObject spanItemObjectById = StructureTreeUtils.findSpanItemObjectById(spanObject, itemToSelect.getSpanItemId());
      // Errors from the character position lookups above are also only collected. Any error makes
      // the result unreliable, so null is returned.
      if (!exceptionCollector.hasExceptions())
        return spanItemObjectById;
    }
    finally
    {
      // Popped in finally so a failed lookup never leaves the collector registered for later
      // evaluations.
      ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
    }
    
    return null;
  }

  /**
   * Selects objects in the structure tree.
   * @param toSelect list of {@link AbstractObject}s that shall be selected in the structure tree
   * @param editorSelection flag whether the structure tree is collapsed before selecting
   */
  public void select(List<AbstractObject> toSelect, boolean editorSelection)
  {
    select(toSelect, true, editorSelection);
  }

  /**
   * Selects objects in the structure tree.
   * @param toSelect list of {@link AbstractObject}s that shall be selected in the structure tree
   * @param internalSelection flag whether the tree selection is marked as internal while selecting
   * @param editorSelection flag whether the structure tree is collapsed before selecting
   */
  private void select(List<AbstractObject> toSelect, boolean internalSelection, boolean editorSelection)
  {
    mStructureTree.getTree().setRedraw(false); // speedup
    // The flag is captured and restored only for internal selections, so external ones never
    // change it.
    boolean setInternalTreeSelection = false;
    if (internalSelection)
      setInternalTreeSelection = mEditorStateFlags.setInternalTreeSelection(true);
    try
    {
      if (editorSelection)
      {
        // Collapse the tree while editor selections are ignored
        boolean setIgnoreEditorSelection = mEditorStateFlags.setIgnoreEditorSelection(true);
        try
        {
          mStructureTree.collapseAll();
        }
        finally
        {
          mEditorStateFlags.setIgnoreEditorSelection(setIgnoreEditorSelection);
        }
      }
      
      setStructureTreeSelection(toSelect);
      // The viewer is refreshed after the selection is set.
      mStructureTree.refresh();
      
    }
    finally
    {
      mStructureTree.getTree().setRedraw(true);
      if (internalSelection)
        mEditorStateFlags.setInternalTreeSelection(setInternalTreeSelection);
    }
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener#actionAboutToExecute(java.util.List, de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractTreeAction)
   */
  @Override
  public void actionAboutToExecute(List<AbstractObject> list, AbstractTreeAction action)
  {
    // Editor selections caused by the action count as internal. Both actionExecuted and
    // actionFailed reset the flag, so every execution must end in one of them.
    mEditorStateFlags.setInternalEditorSelection(true);
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener#actionExecuted(java.util.List, de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractTreeAction)
   */
  @Override
  public void actionExecuted(List<AbstractObject> objects, AbstractTreeAction action)
  {
    mEditorStateFlags.setInternalEditorSelection(false);
    
    // If a move action or move out action has been executed select the affected object(s) in the structure tree.
    // After a move out action the content is also marked as modified.
    if (action instanceof TreeMoveAction || action instanceof TreeMoveOutAction)
      setStructureTreeSelection(objects);
    if (action instanceof TreeMoveOutAction)
    {
      PartRef partRef = ((TreeMoveOutAction)action).getPartRef();
      // The part is looked up by element in the current tree. A part without a tree object is
      // passed as null.
      if (partRef != null)
        mParentEditor.contentModified(mRootObject.getElement().getRoot(),
                (AbstractElementObject)mRootObject.findByElement(partRef.getPart()));
    }
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener#actionFailed(java.util.List, de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractTreeAction)
   */
  @Override
  public void actionFailed(List<AbstractObject> list, AbstractTreeAction action)
  {
    mEditorStateFlags.setInternalEditorSelection(false);
  }
  
  /**
   * Adds an action handler to the provided handler list
   * @param handler action handler to register
   * @param handlers handler list
   */
  private void registerHandler(ActionHandler handler, List<ActionHandler> handlers)
  {
    handlers.add(handler);
  }
  
  /**
   * Removes an action handler from the provided handler list
   * @param handler action handler to unregister
   * @param handlers active handler list
   */
  private void unregisterHandler(ActionHandler handler, List<ActionHandler> handlers)
  {
    // Disposes the handler, then its action if disposable, and only then drops it from the list.
    handler.dispose();
    IAction action = handler.getAction();
    if (action instanceof IDisposable)
      ((IDisposable)action).dispose();
    handlers.remove(handler);
  }
  
  /**
   * Removes all registered action handlers from the provided handler list
   * @param handlers list of action handlers
   */
  private void unregisterHandlers(List<ActionHandler> handlers)
  {
    // Iterates over a copy because unregisterHandler removes entries. Iterating the list itself
    // would throw ConcurrentModificationException.
    for (ActionHandler handler : handlers.toArray(new ActionHandler[handlers.size()]))
       unregisterHandler(handler, handlers);
  }

  /**
   * Activates the registered handlers if none are active yet
   */
  protected void activateHandlers(List<ActionHandler> handlers, List<IHandlerActivation> activations)
  {
    IHandlerService handlerService = (IHandlerService)mParentEditor.getSite().getService(IHandlerService.class);
    // Activates only when the list is empty, so repeated calls do not activate the handlers twice.
    if (activations.isEmpty())
    {
      for (ActionHandler handler : handlers)
      {
        IHandlerActivation activation =
            handlerService.activateHandler(handler.getAction().getActionDefinitionId(), handler);
        // An activation already in the list is not added again.
        if (!activations.contains(activation))
          activations.add(activation);
      }
    }
  }

  /**
   * Deactivates the registered handlers
   */
  protected void deactivateHandlers(List<IHandlerActivation> activations)
  {
    IHandlerService handlerService = (IHandlerService)mParentEditor.getSite().getService(IHandlerService.class);
    for (IHandlerActivation handlerActivation : activations)
      handlerService.deactivateHandler(handlerActivation);
    // Cleared so that the next activateHandlers call activates the handlers again.
    activations.clear();
  }

}
