package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraint;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeActivateInSourceCodeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractAnnotationObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractGuideAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInlineFieldObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInputAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractSpanItemObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractUIContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.CommentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.IReferenceObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartSelectorChildObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartSelectorObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TargetObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionAwareObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.fop.afp.util.StringUtils;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
                                                                             ContentDesignerModelLockingManager.ILockStateListener,
                                                                             ISearchableTreeDataProvider
{
  // Height of a structure tree entry, scaled for the native DPI and the device zoom
  private static final int STRUCTURE_TREE_ENTRY_ADJUSTED_HEIGHT = CommonPlugin
      .autoScaleUpUsingNativeDPI(20)
      / (DPIUtil.getDeviceZoom() / 100);

  private TreeViewer mStructureTree;

  private ContentDesignerEditor mContentDesignerEditor;

  private PagePanel mActivePagePanel;

  // Root object of the model
  private AbstractElementObject mRootObject;

  /// *** Flags for listeners to determine the responsible mechanism in case of selections ***

  protected boolean mInternalUIContributionSelection;

  // The editor for the input area
  private UIContributionEditor mUIContributionEditorInput;

  // The editor for the guide area
  private UIContributionEditor mUIContributionEditorGuide;

  private ContentDesignerEditorStateFlags mEditorStateFlags;

  private TreeActivateInSourceCodeAction mTreeActivateInSourceCodeAction;

  /**
   * Installiert die Listener des Strukturbaums.
   */
  protected void installStructureTreeListeners()
  {
    ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener()
    {
      public void selectionChanged(SelectionChangedEvent event)
      {
          // An ignored selection also skips the action updates at the end.
          if (mEditorStateFlags.isIgnoreEditorSelection())
          {
              return;
          }
        ISelection eventSelection = event.getSelection();

        // Only selections made by the user in the tree are pushed to the editors. Selections the
        // page sets itself come in with the internal-tree flag set and go to the branch below,
        // which keeps tree and editor from feeding each other.
        if ((mContentDesignerEditor != null) && !mEditorStateFlags
            .isInternalTreeSelection() && (eventSelection instanceof IStructuredSelection))
        {
            // Selection from structural tree -> XML editor
            List<AbstractObject> selectedObjects = StructureTreeUtils.getSelectedObjects(mStructureTree);

            List<Element> elements = new ArrayList<>();
            List<BasicModel> uiElements = new ArrayList<>();
            List<UIContributionModel> activeUIContributions = new ArrayList<>();

            // Special case: The span items are handled separately; the parent spans of the span items are
            // highlighted in the editor
            List<AbstractObject> spanItems = new ArrayList<>();
            boolean spanItemsOnly = true;

            for (AbstractObject selected : selectedObjects)
            {
                if (selected instanceof UIContributionAwareObject)
                {
                  UIContributionModel uiContribution = ((UIContributionAwareObject) selected).getUIContributionModel();
                  if (uiContribution != null && !activeUIContributions.contains(uiContribution))
                  {
                    activeUIContributions.add(uiContribution);
                  }
                }

              // An object can add a UI contribution both here and in the check above. Duplicates
              // are skipped, so each contribution appears once.
              if (selected instanceof AbstractElementObject || selected instanceof AbstractInlineFieldObject)
              {
              // The UI contribution of the referenced root part becomes active as well
              UIContributionModel uiContribution = getUIContribution(selected);
              if (uiContribution != null && !activeUIContributions.contains(uiContribution))
              {
                activeUIContributions.add(uiContribution);
              }

              Element element = (selected instanceof AbstractInlineFieldObject)
                  ? ((AbstractInlineFieldObject) selected).getElement() : ((AbstractElementObject) selected).getElement();
                elements.add(element);
              }
              else if (selected instanceof AbstractInputAreaContributionObject)
              {
                uiElements.add(((AbstractInputAreaContributionObject) selected).getElement());
              }
              else if (selected instanceof AbstractGuideAreaContributionObject)
              {
                uiElements.add(((AbstractGuideAreaContributionObject) selected).getElement());
              }
              else if (selected instanceof UIContributionObject)
              {
                uiElements.add(((UIContributionObject) selected).getElement());
              }
              else if (selected instanceof AbstractSpanItemObject)
              {
                spanItems.add(selected);
              }
              else if (selected instanceof TargetObject)
              {
                // A target is shown in the editor through its grandparent element.
                Element element = ((TargetObject)selected).getElement().getParent().getParent();
                elements.add(element);
              }
              else if (selected instanceof OutputSettingsObject)
              {
                // Output settings are shown in the editor through their parent element.
                Element element = ((OutputSettingsObject)selected).getElement().getParent();
                elements.add(element);
              }
              else if (selected instanceof OutputSettingsRefObject)
              {
                Element element = ((OutputSettingsRefObject)selected).getElement().getParent();
                elements.add(element);
              }
              else if (selected instanceof CommentObject)
              {
                // A comment is shown in the editor through the element of its parent tree object.
                Element element = (Element) selected.getParent().getElement();
                elements.add(element);
              }
              else if (selected instanceof AbstractAnnotationObject)
              {
                ((List) elements).add(((AbstractAnnotationObject) selected).getAnnotatedElement());
              }
        	}

            // Not only span items are selected if any UI element or element is selected
            if (!uiElements.isEmpty())
            {
                spanItemsOnly = false;
            }

            if (!elements.isEmpty())
            {
              spanItemsOnly = false;
              // This marks the editor selection as internal so the editor's own selection handling
              // does not write back into the tree. The finally block clears the flag even if
              // selecting fails.
              mEditorStateFlags.setInternalEditorSelection(true);
              try
              {
                ContentDesignerController controller = getController();
                controller.selectElements(elements);

                // Only the first selected element decides which event fires, even in a mixed
                // multi-selection.
                if (elements.get(0) instanceof AbstractInlineField)
                {
                    fireContentDesignerInlineFieldSelection();
                }
                else
                {
                    fireContentDesignerSelectionChanged();
                }
              }
                finally
                {
                    mEditorStateFlags.setInternalEditorSelection(false);
              }
            }

            if (!spanItems.isEmpty()) 
            {
              // This restores the previous flag value instead of clearing it, so a call made while
              // an outer internal tree selection is running keeps that outer state.
              boolean setInternalTreeSelection = mEditorStateFlags.setInternalTreeSelection(true);
              try 
              {
            	  // If only span items are selected and the first one is a span item, the tree
            	  // selection is narrowed to those span items before the change is announced.
            	  if (spanItemsOnly && selectedObjects.get(0) instanceof AbstractSpanItemObject)
                  { 
            		  select(spanItems, false);
                      fireContentDesignerSelectionChanged();
                  }
                  // Highlighting is reset only when no other elements were just selected in the
                  // editor. Otherwise the span parents are added to that selection.
                  selectSpanItemsParents(spanItems, elements.isEmpty(), spanItemsOnly && selectedObjects.get(0) instanceof AbstractSpanItemObject);
              }
              finally
              {
                mEditorStateFlags.setInternalTreeSelection(setInternalTreeSelection);
              }
            }
                    
            // This flag tells the UI contribution editors' listeners that this selection comes
            // from the tree.
            mInternalUIContributionSelection = true;
            try
            {
              mUIContributionEditorInput.selectElements(uiElements);
              mUIContributionEditorInput.setActiveUIContributions(activeUIContributions);

              mUIContributionEditorGuide.selectElements(uiElements);
              mUIContributionEditorGuide.setActiveUIContributions(activeUIContributions);
                if (!selectedObjects.isEmpty() && (selectedObjects.get(0) instanceof AbstractUIContributionObject
                    || selectedObjects.get(0) instanceof UIContributionObject))
              {
                    getController().resetCaret();
                    // The part of the first active UI contribution is highlighted, after the caret
                    // is reset.
                    getController().highlightElements(Collections.singletonList(activeUIContributions.get(0).getPart()), true);
                    fireContentDesignerSelectionChanged();
                }

            }
            finally
            {
              mInternalUIContributionSelection = false;
            }

            // The data view is only changed when no data operation is in progress
            if (!mEditorStateFlags.isDataOperationInProgress())
            {
                // The forced-reload flag decides whether the data view is reloaded even when its
                // current instance did not change.
                changeDataViewCurrentInstance(mEditorStateFlags.isForceDataViewReload());
            }
        }
        else if ((eventSelection instanceof TreeSelection) && mEditorStateFlags
            .isInternalTreeSelection())
        {
            /*
             * Selection from structure tree
             */
            TreeSelection selection = (TreeSelection) eventSelection;
            // For internal tree selections, only the event type is chosen here. Nothing is pushed
            // to the editors.
            if (selection.getFirstElement() instanceof AbstractInlineFieldObject)
            {
                fireContentDesignerInlineFieldSelection();
            }
            else
            {
                fireContentDesignerSelectionChanged();
        }
            }
            
            // Tree and global actions are updated after both kinds of selection.
            updateTreeActions();
            updateGlobalActions();
          }

          // This returns null unless the referenced root is a Part whose tree object carries a UI
          // contribution.
          private UIContributionModel getUIContribution(AbstractObject selected) {
            IReferenceObject referencedRoot = selected.getReferencedRoot();
            if (referencedRoot != null) {
              Element root = (Element) referencedRoot.getReferencedRootElement();
              if (root instanceof Part) {
                AbstractObject partObject = mRootObject.findByElement(root);
                if (partObject instanceof UIContributionAwareObject) {
                  return ((UIContributionAwareObject)partObject).getUIContributionModel();
                }
              }
            }

            return null;
          }
        
      };
    mStructureTree.addSelectionChangedListener(selectionChangedListener);

    FocusListener focusListener = new FocusListener()
    {
      public void focusLost(FocusEvent e)
      {
        // Disable highlighting (outside of the editor and outside the tree -> highlighting not necessary)
        getController().setShowElementOutline(false);
        // This leaves the tree context. Focus gained activates it again.
        deactivateContext(ContextType.TREE);
      }

      public void focusGained(FocusEvent e)
      {
          // This records the tree as the active panel before the selection event fires, so
          // listeners see the tree as active.
          mActivePagePanel = PagePanel.STRUCTURE_TREE;

          getController().setShowElementOutline(true);
          activateContext(ContextType.TREE);
          fireContentDesignerSelectionChanged();
      }
    };
    mStructureTree.getTree().addFocusListener(focusListener);

    ITreeViewerListener treeViewerListener = new ITreeViewerListener()
    {
      private void asyncRefresh(final TreeExpansionEvent event)
      {
          // Expansion caused by an internal tree selection does not trigger a refresh.
          if (mEditorStateFlags.isInternalTreeSelection())
          {
              return;
          }

        final TreeViewer treeViewer = (TreeViewer) event.getTreeViewer();
        // The refresh is deferred until the expansion event has finished. Display.getCurrent() is
        // only non-null on the UI thread.
        Display.getCurrent().asyncExec(new Runnable()
        {
          public void run()
          {
            if (treeViewer != null)
            {
              Tree tree = treeViewer.getTree();
              // Redraw is turned off during the refresh and turned back on in finally, even if the
              // refresh throws.
              tree.setRedraw(false);
              try
              {
                // The tree is refreshed while redrawing is disabled
                treeViewer.refresh();
              }
              finally
              {
                tree.setRedraw(true);
              }
            }
          }
        });
      }

      public void treeExpanded(TreeExpansionEvent event)
      {
        asyncRefresh(event);
      }

      public void treeCollapsed(TreeExpansionEvent event)
      {
        asyncRefresh(event);
      }
    };
    mStructureTree.addTreeListener(treeViewerListener);

    Listener measureListener = new Listener()
    {
      public void handleEvent(Event event)
      {
          // Every tree row gets the same fixed height, overriding the native measurement. The
          // divisor is integer division: a device zoom of 150 gives 150 / 100 = 1, so the
          // scaled-up 20 is used unchanged, while a zoom of 200 halves it.
          event.height = STRUCTURE_TREE_ENTRY_ADJUSTED_HEIGHT;
      }
    };


    mStructureTree.getTree().addListener(SWT.MeasureItem, measureListener);

    IDoubleClickListener doubleClickListener = new IDoubleClickListener()
    {
      public void doubleClick(DoubleClickEvent event)
      {
        List<AbstractObject> selectedObjects = StructureTreeUtils.getSelectedObjects(mStructureTree);
        // Double-click acts only on a single selection. Opening a referenced file takes precedence
        // over activating the object in source code.
        if(selectedObjects.size()==1)
        {
        	AbstractObject obj = selectedObjects.get(0);
        	if(obj instanceof IReferenceObject && ((IReferenceObject)obj).getReferencedFile()!=null) 
        	{
        		((IReferenceObject)obj).openReferencedResource();
        	}
        	else if(StructureTreeUtils.canActivateInSourceCode(obj))
        	{
        		mTreeActivateInSourceCodeAction.run();
        	}
        }
      }
    };
    mStructureTree.addDoubleClickListener(doubleClickListener);

  
    
    MouseAdapter mouseAdapter = new MouseAdapter()
    {
      @Override
      public void mouseUp(MouseEvent e)
      {
        TreeItem item = StructureTreeUtils.findTreeItem(e);
        // Only left-button releases on part rows are handled here.
        if (e.button==1 && item != null && item.getData() instanceof AbstractPartObject)
        {
          DesignerContext designModeContext = (DesignerContext) ContextRegistry.getInstance().get(DesignerContext.class);
          // Clicks on a part in design mode never toggle visibility.
          if (designModeContext != null
              && designModeContext.isDesignModeEnabled(((AbstractPartObject) item.getData()).getElement()))
          {
            return;
          }
          Rectangle bounds = item.getTextBounds(0);
          
          // Visibility changes only when the click hits the row's checkbox area, not the rest of
          // the row.
          if (StructureTreeUtils.isCheckboxClicked(bounds, e))
          {
            AbstractPartObject part = (AbstractPartObject) item.getData();
            AbstractPartObject.PartObjectType toFind = null;
            AbstractPart element = (AbstractPart) part.getElement();
            
            // Visibility has three states: null means not forced, and TRUE or FALSE mean forced.
            // Each click cycles it: a forced value is reset to null, and an unforced part becomes
            // forced FALSE if it has a visible instance, otherwise forced TRUE.
            Boolean visibility = part.isVisible();
            //must reset visibility , e.g, when selector is unchecked , but sub-selected part is visible or when selected part is unchecked
            if (visibility != null)
            {
              //reset
              visibility = null;
            }
            else if (part.hasVisibleInstance())
            {
              visibility = Boolean.FALSE;
            }
            else
            {
              visibility = Boolean.TRUE;
            }

            setPartVisibility(part, visibility);
            
            Element elementParent = element.getParent();
            if (elementParent instanceof PartSelector)
            {
              PartSelector partSelector = (PartSelector) elementParent;
              
              PartSelectorConstraint constraint = partSelector.getConstraint();
              //Constraint ONE_OF: only one part may be visible -> reset visibility of other parts 
              if (constraint != null && PartSelectorConstraint.ONE_OF.equals(constraint))
              {
                if (part instanceof PartSelectorChildObject)
                {
                  if(!((PartSelectorChildObject) part).isMandatory()){
                    List<AbstractObject> partSelectorObjectChildren = ((PartSelectorObject) part.getParent()).getChildren();
                    for (AbstractObject child : partSelectorObjectChildren)
                    {
                      if (child instanceof PartSelectorChildObject && !child.equals(part))
                      {
                        PartSelectorChildObject partSelectorChildObject = (PartSelectorChildObject) child;
                        if(!partSelectorChildObject.isMandatory()){
	                        // Under ONE_OF, each other non-mandatory sibling is adjusted. An
	                        // unforced but visible sibling is forced hidden, and a forced-visible
	                        // sibling is reset to unforced. A sibling already forced hidden is
	                        // left alone. This runs whatever new state the clicked part got,
	                        // including a reset to null.
	                        Boolean childForsedVisible = ((PartSelectorChildObject) child).isVisible();
	                        //reset visibility
	                        if (childForsedVisible == null && ((PartSelectorChildObject) child).hasVisibleInstance())
	                        {
	                          setPartVisibility((PartSelectorChildObject) child, Boolean.FALSE);
	                        }
	                        else if (childForsedVisible != null && Boolean.TRUE.equals(childForsedVisible))
	                        {
	                          setPartVisibility((PartSelectorChildObject) child, null);
	                        }
                        }
                      }
                    }
                  }
                }
              }
            }
            else
            {
              //if selected: get related partobject if visibleIf=else ->if or vice versa
              if (!StringUtils.isEmpty(element.getVisibleIf()))
              {
                //if
                if ("else".equalsIgnoreCase(element.getVisibleIf()))
                {
                  // A part whose condition is "else" looks for its IF partner. Any other non-empty
                  // condition looks for its ELSE partner.
                  toFind = AbstractPartObject.PartObjectType.IF;
                }
                else
                //else 
                {
                  toFind = AbstractPartObject.PartObjectType.ELSE;
                }
              }
              // A non-empty case script is checked after visibleIf, so it overrides the partner
              // type chosen there. Without either, toFind stays null.
              if (element instanceof Part && ((Part) element).getCase() != null
                  && !StringUtils.isEmpty(((Part) element).getCase().getScript()))
              {
                String caseExpression = ((Part) element).getCase().getScript();
                if ("else".equalsIgnoreCase(caseExpression))
                {
                  toFind = AbstractPartObject.PartObjectType.CASE;
                }
                else
                {
                  toFind = AbstractPartObject.PartObjectType.SWITCH_ELSE;
                }
              }
              
              //a part with a condition was selected -->set visibility of related part in the reverse way
              List<AbstractPartObject> relatedPartObjects = part.findRelatedPartObjects(toFind, visibility);
              if (Utils.isNotEmpty(relatedPartObjects))
              {
                for (AbstractPartObject relatedPartObject : relatedPartObjects)
                {
                  // Related parts get the inverse forced state, and a reset stays a reset. For
                  // example, TRUE on the clicked part gives FALSE on its partner, and null gives
                  // null.
                  Boolean relatedVisible = (visibility == null) ? null : !visibility ? Boolean.TRUE
                      : Boolean.FALSE;
                  setPartVisibility(relatedPartObject, relatedVisible);
                }
              }
            }

            // Refresh the structure tree and select the corresponding element (otherwise the selection remains the same)
            mEditorStateFlags.setInternalEditorSelection(true);
            try
            {
              // The refresh runs as an internal editor selection, so it is not treated as a user
              // selection. The element is selected only after the flag is cleared, so that
              // selection propagates normally.
              refresh((Element) element);
            }
            finally
            {
              mEditorStateFlags.setInternalEditorSelection(false);
            }
            selectElement(element);
            forceTreeSelectionChange();
          }
        }
      }
    };
    mStructureTree.getTree().addMouseListener(mouseAdapter);

    // Dispose listener
    final Tree tree = mStructureTree.getTree();
    tree.addDisposeListener(e -> 
    {
      // Every listener added above is removed when the tree is disposed.
      mStructureTree.removeSelectionChangedListener(selectionChangedListener);
      mStructureTree.removeTreeListener(treeViewerListener);
      mStructureTree.removeDoubleClickListener(doubleClickListener);
      tree.removeFocusListener(focusListener);
      tree.removeListener(SWT.MeasureItem, measureListener);
      tree.removeMouseListener(mouseAdapter);
    });
  }

  /**
   * Span items are mapped to their parent spans. Several items of the same span highlight that
   * span only once. Nothing is sent to the controller when the list is empty.
   */
  protected void selectSpanItemsParents(List<AbstractObject> spanItemObjects, boolean resetHighlighting, boolean selectInEditor) {
    List<Element> elementsToHighlight = new ArrayList<>();
    for (AbstractObject object : spanItemObjects) {
      AbstractSpanItemObject spanItemObject = (AbstractSpanItemObject) object;
      Span span = spanItemObject.getSpan();
      if (!elementsToHighlight.contains(span)) {
        elementsToHighlight.add(span);
      }
    }
    if (!elementsToHighlight.isEmpty())
    {
      // This is an internal editor selection, so highlighting the spans does not feed back into
      // the tree selection.
      mEditorStateFlags.setInternalEditorSelection(true);
      try
      {
        ContentDesignerController controller = getController();
        controller.selectSpanItemParentElements(elementsToHighlight, resetHighlighting, selectInEditor);
      }
      finally
      {
        mEditorStateFlags.setInternalEditorSelection(false);
      }
    }
  }

}
