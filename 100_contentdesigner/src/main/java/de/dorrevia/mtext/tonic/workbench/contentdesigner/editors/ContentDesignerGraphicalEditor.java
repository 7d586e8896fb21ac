/*
 * Hosts the graphical content designer page inside a parent ContentDesigner editor, with two info
 * bars stacked above it that start hidden: an error bar and a warning bar for referenced-model
 * updates. Saving and dirty state are not handled here, so every content or data change is passed
 * straight to the parent editor. getAdapter supplies the property sheet page, the page's data view
 * provider and style view manager, and a marker navigator. The navigator resolves a marker to a
 * document element, selects it in the page, then opens the view the marker names.
 * createPartControl must run before activate, getAdapter, the info bar methods or marker
 * navigation, because they use mPage or the bars without a null check.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.CommentType;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.workbench.common.properties.CellEditorActivationHandler;
import de.dorrevia.mtext.tonic.workbench.common.properties.TonicActivatablePropertySheetPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerEditorErrorMarkerInfo.TargetPropertiesViewType;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerEditorErrorMarkerInfo.TargetViewType;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataView;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.TonicPropertySheetPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.AbstractStylesCTabItem.StyleTabContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheet;

public class ContentDesignerGraphicalEditor extends EditorPart implements IContentDesignerEditor
{
   /**
    * Created in createPartControl and set to null in dispose, so only deactivate and dispose can
    * run safely once it is gone.
    */
   private ContentDesignerPage mPage;
   private FormToolkit mFormToolkit;
   private ContentDesigner mParentEditor;
   private ObjectUndoContext mUndoContext;
   /**
    * Cache of the page last handed to the Properties view; it is replaced on each adapter request
    * and looked up again through getPropertySheetPage when it is null.
    */
   private TonicPropertySheetPage mPropertySheetPage;
   private Composite mErrorInfoBar;
   private Composite mRefreshMultipleReferencedModelInfoBar;
   /**
    * Single-column grid holding the error bar, the warning bar and the page, in that order; the
    * info bar methods relayout it.
    */
   private Composite mParent;
   /**
    * Shared with the page, which records focusable controls in it; setFocus asks it first.
    */
   private final ContentDesignerFocusDispatcher mFocusTracker = new ContentDesignerFocusDispatcher();
   
   public ContentDesignerGraphicalEditor(ContentDesigner parentEditor)
   {
      super();

      mParentEditor = parentEditor;
   }

   /**
    * Empty, and isDirty always returns false, so the workbench never asks this part to save
    * anything itself.
    */
   @Override
   public void doSave(IProgressMonitor monitor)
   {      
   }

   @Override
   public void doSaveAs()
   {      
   }

   /**
    * Only stores site and input; the editor input is not checked or read here.
    */
   @Override
   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      setSite(site);
      setInput(input);
   }

   @Override
   public boolean isDirty()
   {
      return false;
   }

   @Override
   public boolean isSaveAsAllowed()
   {
      return false;
   }

   @Override
   public void createPartControl(Composite parent)
   {
      final FormToolkit formToolkit = getFormToolkit();

      // All children are created through the same lazily built toolkit, which dispose releases
      // after the page.
      mParent = formToolkit.createComposite(parent, SWT.NONE);
      GridLayout gridLayout = new GridLayout();
      // Zero margins and a vertical spacing of 1 leave the two bars and the page almost flush with
      // each other.
      SWTUtils.resetMarginsGridLayout(gridLayout);
      gridLayout.verticalSpacing = 1;

      GridData gridData = new GridData(GridData.FILL_BOTH);

      mParent.setLayout(gridLayout);
      mParent.setLayoutData(gridData);

      mErrorInfoBar = formToolkit.createComposite(mParent, SWT.BORDER);
      gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
      SWTUtils.resetMarginsGridLayout(gridLayout);
      // A fixed 25-pixel height; exclude=true below also removes the bar from the grid
      // computation, so a hidden bar leaves no blank gap.
      gridData.heightHint = 25;
      gridData.exclude = true;// Hide it at first creation of editor's GUI.
      // If errors exist at first content opening then the error info bar is
      // shown in the showErrorInfoBar() call.
      mErrorInfoBar.setLayoutData(gridData);
      mErrorInfoBar.setBackground(SystemColor.INFO_BACKGROUND);
      mErrorInfoBar.setVisible(false);
      mErrorInfoBar.setLayout(new GridLayout(2, false));

      Label label = formToolkit.createLabel(mErrorInfoBar, "");
      label.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR));
      label.setBackground(SystemColor.INFO_BACKGROUND);
      label = formToolkit.createLabel(mErrorInfoBar,
               Messages.getString("ContentDesignerGraphicalEditor.ErrorInfoText"));
      label.setBackground(SystemColor.INFO_BACKGROUND);
      
      //
      // warning bar about an updated referenced model content
      //
      
      mRefreshMultipleReferencedModelInfoBar = formToolkit.createComposite(mParent, SWT.BORDER);
      gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
      SWTUtils.resetMarginsGridLayout(gridLayout);
      gridData.heightHint = 25;
      // Same setup as the error bar: hidden and excluded until
      // showRefreshMultipleReferencedModelInfoBar(true) is called.
      gridData.exclude = true;
      mRefreshMultipleReferencedModelInfoBar.setLayoutData(gridData);
      mRefreshMultipleReferencedModelInfoBar.setBackground(SystemColor.INFO_BACKGROUND);
      mRefreshMultipleReferencedModelInfoBar.setVisible(false);
      mRefreshMultipleReferencedModelInfoBar.setLayout(new GridLayout(2, false));

      Label refreshLabel = formToolkit.createLabel(mRefreshMultipleReferencedModelInfoBar, "");
      refreshLabel.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_WARNING));
      refreshLabel.setBackground(SystemColor.INFO_BACKGROUND);
      refreshLabel = formToolkit.createLabel(mRefreshMultipleReferencedModelInfoBar,
               Messages.getString("ContentDesignerGraphicalEditor.RefreshMultipleReferencedModelInfoText"));
      refreshLabel.setBackground(SystemColor.INFO_BACKGROUND);

      // The page is created last, so in the single-column grid it sits below both bars and takes
      // all remaining space.
      mPage = new ContentDesignerPage(mParent, this, mFocusTracker);
      mPage.setLayoutData(new GridData(GridData.FILL_BOTH));
      
      // Lays out all descendants at once so the initial exclude flags take effect before the first
      // paint.
      mParent.layout(true, true);
   }

   @Override
   public void setFocus()
   {
      // When the focus dispatcher does not place focus itself, the page receives it instead.
      if (!mFocusTracker.setFocus())
      {
         mPage.setFocus();
      }
   }

   public FormToolkit getFormToolkit()
   {
      if (mFormToolkit == null)
      {
         // Display.getCurrent returns null off the UI thread, so the first call must come from the
         // UI thread.
         mFormToolkit = new FormToolkit(Display.getCurrent());
         mFormToolkit.setBorderStyle(SWT.BORDER);
      }
      return mFormToolkit;
   }
      
   public ContentDesigner getParentEditor()
   {
      return mParentEditor;
   }
   
   @Override
   public void activate()
   {
      mPage.activate();
   }

   @Override
   public void deactivate()
   {
      // Guarded because dispose sets mPage to null; activate has no such guard and must not run
      // after dispose.
      if (mPage != null)
      {
         mPage.deactivate();
      }
   }
   
   public IUndoContext getUndoContext()
   {
      if (mUndoContext == null)
      {
         // Built once and bound to this editor object, so all operations run in this editor share
         // the same undo context.
         mUndoContext= new ObjectUndoContext(this, "Content designer undo context");
      }
      return mUndoContext;
   }

   @Override
   public <T> T getAdapter(Class<T> adapter)
   {
      // Each request builds a new page and overwrites the cache; the dispose listener only reacts
      // when the disposed page is still the cached one.
      if (adapter == IPropertySheetPage.class)
      {
         mPropertySheetPage = createPropertySheetPage();
         mPropertySheetPage.addDisposeListener((page) ->
         {
            if (page == mPropertySheetPage)
            {
               mPropertySheetPage = null;
               // Tries to adopt whatever TonicPropertySheetPage the Properties view shows now, so
               // the cache does not stay empty.
               getPropertySheetPage();
            }
         });
         // The unchecked casts in this method are backed by the class comparison of each branch.
         return (T) mPropertySheetPage;
      }
      else if (adapter == DataViewProvider.class)
      {
         return (T)mPage.getDataViewProvider();
      }
      else if (adapter == IGotoMarker.class)
      {
         // A new navigator per request; as an inner class it reads mPage only when a marker is
         // opened.
         return (T)new ContentDesignerGraphicalEditorGoToMarker();
      }
      else if (adapter == StyleViewManager.class) 
      {
         return (T) mPage.getStyleViewManager();
      }
      return super.getAdapter(adapter);
   }
   
   public TonicPropertySheetPage createPropertySheetPage()
   {
      TonicPropertySheetPage tonicPropertyPage = new TonicPropertySheetPage(mPage.getSWTEditor(), mPage.getUI(), this);      
      return tonicPropertyPage;
   }

   public TonicPropertySheetPage getPropertySheetPage()
   {
      // Returns null when the Properties view is not open or currently shows a page of another
      // type.
      if (mPropertySheetPage == null)
      {
         PropertySheet view = (PropertySheet)EclipseUtils.findView(IPageLayout.ID_PROP_SHEET);

         if (view != null)
         {
            IPage currentPage = view.getCurrentPage();
            if (currentPage instanceof TonicPropertySheetPage)
            {
               mPropertySheetPage = (TonicPropertySheetPage)currentPage;
            }
         }
      }
      return mPropertySheetPage;
   }

   public void contentModified(Root documentRoot, AbstractElementObject obj)
   {
      mParentEditor.contentModified(documentRoot, obj);
   }

   public void contentModified(Root documentRoot, List<AbstractElementObject> objs)
   {
      mParentEditor.contentModified(documentRoot, objs);
   }

   public void contentModified(OutputSettingsRefObject ref)
   {
      mParentEditor.contentModified(ref);         
   }

   public void contentModified(StyleCollection defaultStyleCollection)
   {
      mParentEditor.contentModified(defaultStyleCollection);
   }

   @Override
   public void dispose()
   {
      if (mPage != null)
      {
         // The page is disposed before the part, and the toolkit only afterwards, because the
         // page's widgets were created through it.
         mPage.dispose();
         mPage = null;
      }
      super.dispose();
      
      if (mFormToolkit != null)
      {
         mFormToolkit.dispose();
         mFormToolkit = null;
      }
      mParent = null;
      mParentEditor = null;
   }

   public void showErrorInfoBar(boolean show)
   {
      // The bar may already be gone when this is called late during editor shutdown.
      if (mErrorInfoBar.isDisposed())
      {
         return;
      }
      // Relayout only happens on an actual change; visibility and exclude are toggled together so
      // the grid gives or takes back the 25-pixel row.
      if (show != mErrorInfoBar.isVisible())
      {
         mErrorInfoBar.setVisible(show);
         ((GridData)mErrorInfoBar.getLayoutData()).exclude = !show;
         mParent.layout(true, true);
      }
   }
   
   public void showRefreshMultipleReferencedModelInfoBar(boolean show)
   {
      if (mRefreshMultipleReferencedModelInfoBar.isDisposed())
      {
         return;
      }
      if (show != mRefreshMultipleReferencedModelInfoBar.isVisible())
      {
         mRefreshMultipleReferencedModelInfoBar.setVisible(show);
         ((GridData)mRefreshMultipleReferencedModelInfoBar.getLayoutData()).exclude = !show;
         mParent.layout(true, true);
      }
   }

   public void selectProperty(Property selectedProperty)
   {
      selectProperty(selectedProperty, null);
   }

   public void selectProperty(Property selectedProperty, CellEditorActivationHandler cellEditorSelectionHandler)
   {
      // Nothing happens unless a Tonic property page is known; with a null property the Properties
      // view is only brought up.
      TonicPropertySheetPage propertySheetPage = getPropertySheetPage();
      if (propertySheetPage != null)
      {
         PropertySheet view = (PropertySheet)EclipseUtils.activateView(IPageLayout.ID_PROP_SHEET, true);
         if (view != null)
         {
            if (selectedProperty != null)
            {
               TonicActivatablePropertySheetPage advancedPropertyPage = propertySheetPage.getAdvancedPropertyPage();
               
               // The property is activated on the advanced page, with the handler passed through
               // unchanged (null from the one-argument overload).
               advancedPropertyPage.activatePropertyEditor(selectedProperty, cellEditorSelectionHandler);
            }
         }
      }
   }

   public void dataModified()
   {
      mParentEditor.dataModified();
   }
   
   public ContentDesignerPage getPage()
   {
   	return mPage;
   }
   
   /**
    * Used by the workbench for markers on this editor; a marker can locate its element in three
    * ways: by tree position, by comment text, or by the stored element itself.
    */
   private class ContentDesignerGraphicalEditorGoToMarker implements IGotoMarker
   {
      @Override
      public void gotoMarker(IMarker marker)
      {
         try
         {
            // IMarker.getAttribute throws CoreException once the marker no longer exists; that
            // case is logged at the end of gotoMarker.
            TargetViewType targetView = (TargetViewType)marker.getAttribute("targetView");
            Object targetElement = marker.getAttribute("targetElement");
            TreePosition treePosition = (TreePosition)marker.getAttribute("targetTreePosition");
            
            // For task markers the stored element is replaced by a search of the document for the
            // comment carrying the marker's text.
            if(IMarker.TASK.equals(marker.getType()))
            {
               String comment = (String)marker.getAttribute(IMarker.MESSAGE);
               
               CommentType type = null;
               
               if(comment.startsWith("TODO: "))
               {
                  type = CommentType.TODO;
                  
                  comment = comment.substring("TODO: ".length());
               }
               else if(comment.startsWith("FIXME: "))
               {
                  type = CommentType.FIXME;
                  
                  comment = comment.substring("FIXME: ".length());
               }
               
               // The first search uses the stored counter (0 if absent); if it finds nothing, a
               // second search passes -1.
               int counter = marker.getAttribute("Counter", 0);
               
               AbstractObject element = mPage.getRootObject().findByComment(counter, comment, type);
               
               if(element == null)
               {
                  element = mPage.getRootObject().findByComment(-1, comment, type);
               }
               
               if(element != null)
               {
                  targetElement = element.getElement();
               }
            }
            
            Object element;
            // A tree position takes priority over the stored element because it is resolved
            // against the current document tree.
            if(treePosition != null)
            {
               AbstractElementObject rootObject = ContentDesignerGraphicalEditor.this.getPage().getRootObject(); 
               Element root = rootObject.getElement();
               
               try
               {
                  element = treePosition.resolveElementDirect(root);
               }
               catch(IndexOutOfBoundsException e) 
               {  // Fallback to targetElement property of marker
                  // An out-of-range index means the tree no longer has that path, so the element
                  // stored on the marker is used instead.
                  element = targetElement;
               }
            }
            else
            {
               element = targetElement;
            }
            
            // The target view is brought up here without the true flag; activateViewIfNeeded later
            // activates it again with true and fills in the details.
            if(targetView == TargetViewType.DATA_VIEW)
            {
               EclipseUtils.activateView("de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.DataView", false);
            }
            else if(targetView == TargetViewType.PROPERTIES_VIEW)
            {
               EclipseUtils.activateView(IPageLayout.ID_PROP_SHEET, false);
            }

            // For a SpanItem the check and selection use the stored element, not the resolved one;
            // other types are ignored and nothing gets selected.
            if(element instanceof Element || element instanceof OutputSettingsRef || targetElement instanceof SpanItem || element instanceof Comment)
            {
               Object pageElement = (targetElement instanceof SpanItem) ? targetElement : element;
               
               // A RootPart is selected through the controller's document.
               pageElement  = pageElement instanceof RootPart ? ContentDesignerGraphicalEditor.this.mPage.getController().getDocument() : pageElement;
               
               // The structure tree is focused before the selection, and the selection change is
               // then forced so dependent views update.
               ContentDesignerGraphicalEditor.this.mPage.getStructureTree().getControl().setFocus();
               ContentDesignerGraphicalEditor.this.mPage.selectElement(pageElement);
               ContentDesignerGraphicalEditor.this.mPage.forceTreeSelectionChange();
               ContentDesignerGraphicalEditor.this.mPage.changeDataViewCurrentInstance(false);
               
               // A properties-view marker skips this refresh because activateViewIfNeeded either
               // selects a property or refreshes the view itself.
               if(targetView == null || !targetView.equals(TargetViewType.PROPERTIES_VIEW))
               {
                  ContentDesignerGraphicalEditor.this.mPage.refreshPropertyView();
               }
               if(targetView != null)
               {
                  Map<String, Object> attributes = marker.getAttributes();
                  activateViewIfNeeded(attributes, pageElement);
               }
            }
         }
         catch (CoreException e)
         {
            // PartInitException from activateViewIfNeeded is a CoreException too, so view failures
            // also end here and are logged, not thrown.
            CommonPlugin.logError(this.getClass(), "Error by selecting marker.", e);
         }
      }
      
      private void activateViewIfNeeded(Map<String, Object> attributes, Object element) throws PartInitException
      {
         // The target view is read again from the full attribute map that gotoMarker passes in.
         TargetViewType targetView = (TargetViewType)attributes.get("targetView");
         
         if(targetView != null)
         {
            if(TargetViewType.DATA_VIEW == targetView)
            {
               DataView view = (DataView)EclipseUtils.activateView("de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.DataView", true);
               
               String propertyID = (String)attributes.get("targetEditorPropertyID");
               
               // A null or empty property ID leaves the data view just activated, with no node
               // editor opened.
               if(propertyID != null && !propertyID.isEmpty())
               {
                  view.activateDataNodeEditor(propertyID);
               }
            }
            else if(TargetViewType.PROPERTIES_VIEW == targetView)
            {
               EclipseUtils.activateView(IPageLayout.ID_PROP_SHEET, true);
               
               String propertyID = (String)attributes.get("targetEditorPropertyID");

               TargetPropertiesViewType propertiesType = (TargetPropertiesViewType)attributes.get("targetPropertyViewType");
               
               if(propertyID != null && propertyID instanceof String)
               {
                  // Style properties are only selected for a ContentElement, in both the applied
                  // and defined style tabs; any other element skips the selection.
                  if(propertiesType == TargetPropertiesViewType.STYLES)
                  {
                     if(element instanceof ContentElement)
                     {
                        ContentDesignerGraphicalEditor.this.getPage().activatePropertyView();
                        
                        ContentElement contentElement = (ContentElement)element;
                        Style style = contentElement.getStyle();
                        
                        StyleViewManager styleViewManager = ContentDesignerGraphicalEditor.this.mPage.getStyleViewManager();
                        try
                        {
                           styleViewManager.selectAdditionalProperty(propertyID, (AbstractStyle)style
                              , new StyleTabContext[]{  StyleTabContext.APPLIED
                                                      , StyleTabContext.DEFINED
                              }
                           );
                        }
                        catch(Exception e)
                        {
                           // A failure while selecting a style property is logged and does not
                           // stop navigation.
                           CommonPlugin.logError(styleViewManager.getClass(), e.getLocalizedMessage(), e);
                        }
                     }
                  }
                  else
                  {
                     // Non-style markers name a general property, which is looked up by name and
                     // selected through the page.
                     Property property = PropertyDescriptors.getPropertyByName(propertyID);

                     ContentDesignerGraphicalEditor.this.mPage.selectProperty(property);
                  }
               }
               else
               {
                  // Without a property ID the properties view is only refreshed for the new
                  // selection.
                  ContentDesignerGraphicalEditor.this.mPage.refreshPropertyView();
               }
            }
         }
      }
   }
}
