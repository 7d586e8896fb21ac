/*
 * A GEF graphical editor that shows the RootModel supplied by a UIContributionDesignerContext and
 * edits it through a fixed set of registered popup actions. The constructor sets up the edit
 * domain and viewer, initializeGraphicalViewer installs a UIContributionPartFactory, and
 * configureGraphicalViewer registers the actions; setContentType then chooses which create actions
 * the context menu offers. When the context reports a new root model, createContents swaps the
 * viewer contents, moves the change listener and flushes stale undo history. Edits made between
 * startCompoundOperation and endCompoundOperation are collected into one complex operation and
 * sent to the model request listener. Focus changes turn the designer key binding context and the
 * delete handler on and off.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors;

import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.UIContributionComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.CreateActionLinkAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.CreateContentLinkAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.CreateFieldAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.CreateGroupAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.CreateGuideFolderAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.DeleteAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.InsertUIContributionAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.MoveDownAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.MoveUIContributionAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.MoveUpAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.OperationConsumer;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.RootPart;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.UIContributionPart;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.UIContributionPartFactory;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.property.UIContributionSelectionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

public class UIContributionEditor extends GraphicalEditor implements UIContributionDesignerContext.UIContributionDesignerContextListener
{
   /**
    * Context id activated while the viewer control has focus, so designer key bindings apply only
    * then.
    */
   private static final String DESIGNER_CONTEXT = "tonicWorkbenchUIContributionDesigner.context";
   private UIContributionDesignerContext mDesignerContext;
   /**
    * Every action passed to registerSelectionAction, in registration order; all are updated on
    * each viewer selection change and searched by class when the context menu is built.
    */
   private final List<WorkbenchPartAction> mPopupActions = new ArrayList<WorkbenchPartAction>();
   /**
    * May be null, as with the no-argument constructor; when set it is moved from the old root
    * model to the new one in createContents.
    */
   private ModelListener mChangeListener;
   private List<BasicModel> mSelectedUIElements;
   /**
    * Null means isActive answers false for every model.
    */
   private List<UIContributionModel> mActiveUIContributions;
   /**
    * Handed to the part factory and the receiver of each finished compound operation.
    */
   private IModelRequestListener mModelRequestListener;
   /**
    * Non-null only while the designer context is active; deactivateContext resets it.
    */
   private IContextActivation mContext;
   private DeleteAction mDeleteAction;
   /**
    * Handler activations made in activateHandlers, released and cleared together in
    * deactivateHandlers.
    */
   private List<IHandlerActivation> mActivations = new ArrayList<IHandlerActivation>();
   private boolean mCompoundOperationExecuting = false;
   /**
    * Collects the operations of one compound edit; non-null only between startCompoundOperation
    * and endCompoundOperation.
    */
   private UIContributionComplexOperation mStorageOperation;
   private UIContributionSelectionManager mSelectionManager;
   /**
    * Set and cleared by startExecution and endExecution and only reported by isExecutingCommand.
    */
   private boolean mCommandExecuting;
   

   public UIContributionEditor()
   {
      // Without a site or change listener, createContents registers no root listener.
      this(null, null);
   }

   public UIContributionEditor(IWorkbenchPartSite site, ModelListener changeListener)
   {
      super();
      // The stack is given to the edit domain, so getCommandStack later returns this same stack,
      // which createContents flushes.
      CommandStack commandStack = new CommandStack();
      setEditDomain(new UIContributionDesignerEditDomain(this, commandStack));      
      setGraphicalViewer(new ScrollingGraphicalViewer());
      // The site is only set when supplied; the handler and context services are looked up through
      // getSite.
      if (site != null)
      {
    	 setSite(site);
      }
      mChangeListener = changeListener;
      mSelectionManager = new UIContributionSelectionManager(this);
   }
   
   /**
    * Sets the content type like InputAreaContributions or MainContentContributions which controls which UIContribution
    * nodes are allowed to be created on the diagram 
    */
   public void setContentType(Property contentType)
   {
      // If no UIContributionPartFactory is installed yet, for example before
      // initializeGraphicalViewer, the call changes nothing.
      GraphicalViewer graphicalViewer = getGraphicalViewer();
      //PartFactory is UIContributionPartFactory
      EditPartFactory editPartFactory = graphicalViewer.getEditPartFactory();
      if (editPartFactory instanceof UIContributionPartFactory)
      {
         ((UIContributionPartFactory) editPartFactory).setContentType(contentType);
         // The menu is rebuilt because getContextMenu reads the content type to pick its create
         // actions.
         graphicalViewer.setContextMenu(getContextMenu());
      }
   }
   
   /** 
    * Gets the content type
    */
   public Property getContentType()
   {
      GraphicalViewer graphicalViewer = getGraphicalViewer();
      //PartFactory is UIContributionPartFactory
      EditPartFactory editPartFactory = graphicalViewer.getEditPartFactory();
      // Requires initializeGraphicalViewer to have installed a UIContributionPartFactory; the cast
      // assumes it.
      UIContributionPartFactory factory = (UIContributionPartFactory) editPartFactory;
      return factory.getContentType();
   }
   
   public void setDesignerContext(UIContributionDesignerContext context)
   {
	   mDesignerContext = context;
	   // Registers the editor so rootModelChanged is called when the context's root model changes;
	   // dispose removes it again.
	   mDesignerContext.addContextListener(this);
   }

   /**
    * A model request listener set before this point is carried onto the new factory; one set later
    * is pushed by setModelRequestListener.
    */
   protected void initializeGraphicalViewer()
   {
      //set the PartFactory on the GraphicalViewer
      UIContributionPartFactory factory = new UIContributionPartFactory(this);
      //set the modelRequestListener on the factory
      factory.setModelRequestListener(mModelRequestListener);
      GraphicalViewer viewer = getGraphicalViewer();
      viewer.setEditPartFactory(factory);
   }
   
   @Override
   protected void configureGraphicalViewer()
   {
      super.configureGraphicalViewer();
      // Actions are created after the base configuration so the configured viewer can serve as
      // their selection provider.
      createEditorActions();
      setPartName(Messages.getString("UIContributionEditor.EditorPartName")); //$NON-NLS-1$
   }

   public void doSave(IProgressMonitor monitor)
   {
      // nothing to do here
   }

   /**
    * Requires viewer contents set by createContents; each root contribution passes the consumer,
    * this editor and the property-change flag down its own subtree.
    */
   public void applyChanges(OperationConsumer consumer, boolean isPropertyChange) throws OperationFailedException
   {
      GraphicalViewer viewer = getGraphicalViewer();
      //the content of the viewer is a rootPart, the model of this part is the rootModel with all information
      RootModel model = (RootModel) (((EditPart) viewer.getContents()).getModel());
      //get the UIContributionModels from the model
      @SuppressWarnings("unchecked")
      List<UIContributionModel> contributions = (List<UIContributionModel>) model
         .get(RootProperties.UICONTRIBUTIONROOTS);
      for (UIContributionModel contribution : contributions)
      {
         //for Every UIContributionRoot, applyChanges is called recursively 
         contribution.applyChanges(consumer, this, isPropertyChange);
      }
   }
   
   @Override
   public void dispose()
   {
      deactivateHandlers();
      if (mDesignerContext != null)
      {
         mDesignerContext.removeContextListener(this);
      }
      // The factory is removed before the base dispose so no new parts are created during
      // teardown.
      getGraphicalViewer().setEditPartFactory(null);
      super.dispose();
   }
   
   /**
    * Order matters: detach the listener from the previous model, flush history, install the new
    * model, then attach the listener, so the listener is never on two roots at once.
    */
   private void createContents(GraphicalViewer viewer, RootModel rootModel)
   {
      // On the first call there are no contents yet, so nothing is detached.
      if (mChangeListener != null && viewer.getContents() != null)
      {
    	 RootModel previousModel = (RootModel) (((EditPart) viewer.getContents()).getModel());
         if (previousModel != null)
         {
            previousModel.removeRootListener(mChangeListener);
         }
      }
      CommandStack commandStack = getCommandStack();
      // Disposing the stack flushes its undo and redo history, which refers to the previous model.
      // A clean stack without redo history is left as it is.
      if (commandStack.isDirty() || commandStack.canRedo())
      {
    	 commandStack.dispose();  
      }
      viewer.setContents(rootModel);
      if (mChangeListener != null)
      {
    	 rootModel.addRootListener(mChangeListener);
      }
   }
   
   private void createEditorActions()
   {
      // Kept in a field because activateHandlers binds the delete handler from it.
      mDeleteAction = new DeleteAction(this);
      registerSelectionAction(mDeleteAction);
      registerSelectionAction(new CreateGroupAction(this));
      registerSelectionAction(new CreateFieldAction(this));
      registerSelectionAction(new CreateContentLinkAction(this));
      registerSelectionAction(new CreateGuideFolderAction(this));
      registerSelectionAction(new CreateActionLinkAction(this));
      registerSelectionAction(new MoveUpAction(this));
      registerSelectionAction(new MoveDownAction(this));
      // Updating every popup action on each selection change keeps their enabled state in step
      // with what is selected.
      getGraphicalViewer().addSelectionChangedListener(
         new ISelectionChangedListener()
         {
            public void selectionChanged(SelectionChangedEvent event)
            {
               for (Iterator iterator = mPopupActions.iterator(); iterator
                  .hasNext();)
               {
                  ((WorkbenchPartAction) iterator.next()).update();
               }
            }
         });
   }
   
   protected void activateHandlers()
   {
      IHandlerService handlerService = (IHandlerService) getSite()
         .getService(IHandlerService.class);
      // Any earlier activation is released first (a focus gain can come without a focus loss, as
      // after the context menu), so the delete handler is active at most once.
      deactivateHandlers();
      // The delete action's handler is bound to its action definition id, so the key binding
      // triggers the same action as the menu entry.
      mActivations.add(handlerService.activateHandler(mDeleteAction
         .getActionDefinitionId(), mDeleteAction.getActionHandler()));
   }

   /**
    * With nothing active this only fetches the service; the list is empty afterwards in every
    * case.
    */
   protected void deactivateHandlers()
   {
      IHandlerService handlerService = (IHandlerService) getSite()
         .getService(IHandlerService.class);
      for (IHandlerActivation activation : mActivations)
      {
         handlerService.deactivateHandler(activation);
      }
      mActivations.clear();
   }
   
   private void registerSelectionAction(WorkbenchPartAction action)
   {
      // Keeping the action here makes it reachable by getPopupMenuAction and updated on selection
      // changes.
      mPopupActions.add(action);
      if (action instanceof SelectionAction)
      {
         ((SelectionAction) action).setSelectionProvider(getGraphicalViewer());
      }
      ActionRegistry actionRegistry = getActionRegistry();
      actionRegistry.registerAction(action);
      // Adding the id to the selection actions lets GraphicalEditor refresh it on selection
      // changes too.
      getSelectionActions().add(action.getId());
   }
   public MenuManager getContextMenu(){
	  // Requires a content type set on the factory. Input area contributions get field and group
	  // entries; any other content type gets content link, guide folder and action link; delete
	  // always follows a separator. Move up and move down are registered but not placed in this
	  // menu.
	  MenuManager mgr = new MenuManager("Context Menu");
	  Property contentType = ((UIContributionPartFactory)getGraphicalViewer().getEditPartFactory()).getContentType();
	  if (contentType.equals(UIContributionProperties.INPUTAREACONTRIBUTIONS)){
		  mgr.add(getPopupMenuAction(CreateFieldAction.class));
		  mgr.add(getPopupMenuAction(CreateGroupAction.class));		  
	  }else{
		 mgr.add(getPopupMenuAction(CreateContentLinkAction.class));
		 mgr.add(getPopupMenuAction(CreateGuideFolderAction.class));
		 mgr.add(getPopupMenuAction(CreateActionLinkAction.class));		  
	  }
	  mgr.add(new Separator());
	  mgr.add(getPopupMenuAction(DeleteAction.class));
	  return mgr;
   }

/**
 * Returns the first registered action whose class is actionClass or a subclass of it, or null if
 * none matches; DeleteAction.class yields mDeleteAction, which is registered first.
 */
private IAction getPopupMenuAction(Class actionClass)
   {
      Iterator iterator = mPopupActions.iterator();
      do
      {
         if (!iterator.hasNext())
         {
            return null;
         }
         WorkbenchPartAction action = (WorkbenchPartAction) iterator.next();
         if (!actionClass.isAssignableFrom(action.getClass()))
         {
            continue;
         }
         return action;
      } while (true);
   }
   public ISelectionProvider getSelectionProvider()
   {
      // A new provider is made on each call; all methods delegate to the viewer except
      // getSelection, which maps parts to their models.
      return new ISelectionProvider()
      {
         public void setSelection(ISelection selection)
         {
            getGraphicalViewer().setSelection(selection);
         }

         public void removeSelectionChangedListener(ISelectionChangedListener listener)
         {
            getGraphicalViewer().removeSelectionChangedListener(listener);
         }

         public ISelection getSelection()
         {
        	// Each selected element is cast to AbstractPart and only parts whose model is a
        	// BasicModel are kept; an empty viewer selection gives an empty
        	// UIContributionSelection.
        	List<BasicModel> list = new ArrayList<BasicModel>();
            ISelection selection = getGraphicalViewer().getSelection();
            if (selection instanceof IStructuredSelection)
            {
               for (Iterator iterator = ((IStructuredSelection) selection).iterator(); iterator
                  .hasNext();)
               {
                  AbstractPart part = (AbstractPart) iterator.next();
                  if (part.getModel() instanceof BasicModel)
                  {
                     list.add((BasicModel) part.getModel());
                  }
               }
            }
            return new UIContributionSelection(list);
         }

         public void addSelectionChangedListener(ISelectionChangedListener listener)
         {
            getGraphicalViewer().addSelectionChangedListener(listener);
         }
      };
   }
   public Control getControl()
   {
      return getGraphicalViewer().getControl();
   }
   
   public boolean isActive(UIContributionModel model) {
      // A null list or null model yields false rather than a lookup.
      if ((mActiveUIContributions == null) || (model == null)) {
          return false;
      }
      return mActiveUIContributions.contains(model);
  }
   public void selectElements(List<BasicModel> uiElements)
   {
      // The list is kept, the viewer selection cleared, and each model with a matching part is
      // appended and scrolled into view; models without a part are skipped.
      mSelectedUIElements = uiElements;
      GraphicalViewer viewer = getGraphicalViewer();
      viewer.deselectAll();
      for (BasicModel model : mSelectedUIElements)
      {
    	 EditPart element = find(viewer.getRootEditPart(), model);
         if (element != null)
         {
            viewer.appendSelection(element);
            getGraphicalViewer().reveal(element);
         }
      }
   }
   /**
     * Creates a focus listener which refreshes the contents and activates or deactivates
     * the context and the handlers when the focus is gained or lost
     */
   public void createPartControl(Composite parent)
    {
        super.createPartControl(parent);
        // On loss, handlers go before the context; on gain, the context comes before the handlers,
        // so the delete binding only exists inside the designer context.
        getControl().addFocusListener(new FocusListener()
         {
            public void focusLost(FocusEvent e)
            {
               // refresh the content
               getGraphicalViewer().getRootEditPart().getContents().refresh();
               deactivateHandlers();
               deactivateContext();
            }


            public void focusGained(FocusEvent e)
            {
               // refresh the content
               getGraphicalViewer().getRootEditPart().getContents().refresh();
               activateContext();
               activateHandlers();
            }
         });

   }
   
   protected void activateContext()
   {
      // Any earlier activation is released first so at most one context activation is held.
      deactivateContext();
        //get the Services to activate the Context  
      IContextService contextService = (IContextService) getSite().
         getService(IContextService.class);
        //activate the defined context
      mContext = contextService.activateContext(DESIGNER_CONTEXT);
    }


    protected void deactivateContext()
    {
       //If the context is not null -> disable it  
       if (mContext != null)
       {
          // Deactivation goes through the activation's own service, so no site lookup is needed
          // here.
          mContext.getContextService().deactivateContext(mContext);
          mContext = null;
      }
    }
    public void setActiveUIContributions(List<UIContributionModel> activeUIContributions) 
    {
	  	mActiveUIContributions = activeUIContributions;
	  	// Refreshing the root contents makes the change visible without a new model.
	  	getGraphicalViewer().getRootEditPart().getContents().refresh();
	}
    
    /**
     * Get the RootModel from the Viewer
     * @return RootModel
     */
    public RootModel getRootModel()
    {
       // Returns null when there is no viewer, no contents, or the contents' model is not a
       // RootModel.
       RootModel rootModel = null;
       GraphicalViewer viewer = getGraphicalViewer();
       //rootpart has rootmodel as its model
       if (viewer != null && viewer.getContents() != null)
       {
          Object model = viewer.getContents().getModel();
          if (model instanceof RootModel)
          {
             rootModel = (RootModel) model;
          }
       }
       return rootModel;
    }

   /**
    * Find the EditPart with the model as its model.
    * 
    * @param root root EditPart
    * @param model searched UIElement
    * @return the controlling EditPart or null if not found
    */
   private AbstractPart find(EditPart root, BasicModel model)
   {
      if (root.getModel().equals(model))
      {
         return (AbstractPart) root;
      }
      List<EditPart> children = root.getChildren();
      Iterator iterator = children.iterator();
      while (iterator.hasNext())
      {
         EditPart node = (EditPart) iterator.next();
         AbstractPart result = find(node, model);
         if (result != null)
         {
            return result;
         }
      }
      return null;
   }
   /**
    * Returns the EditPart that has the element as it model
    * @param element the model
    * @return the EditPart with BasicModel as its model
    * @see AbstractPart
    */
   public AbstractPart findByElement(BasicModel element)
   {
	  // Searching from the viewer's root edit part covers every part in the viewer.
	  AbstractPart part;
      GraphicalViewer viewer = getGraphicalViewer();
      part = find(viewer.getRootEditPart(), element);
      return part;
   }
   
   public void setModelRequestListener(IModelRequestListener modelRequestListener)
   {
      // Stored so a factory created later gets it, and passed to an already installed factory as
      // well.
      mModelRequestListener = modelRequestListener;
      //PartFactory
      UIContributionPartFactory factory = (UIContributionPartFactory) getGraphicalViewer()
         .getEditPartFactory();
      if (factory != null)
      {
         factory.setModelRequestListener(modelRequestListener);
      }
   }
   /**
    * Returns the current file
    * @return currentfile
    */
   public IFile getCurrentFile()
   {
      // Requires setDesignerContext to have been called.
      return mDesignerContext.getCurrentFile();
   } 
   
   /**
    * For every "subelement": update the button location if it is a UIContributionPart
    */
   public void updateUICotributionsParts(){
	   // Only direct children of the root part are visited; nested parts are not updated here.
	   if (getGraphicalViewer() != null && getGraphicalViewer().getContents() != null){
		   RootPart root = (RootPart)getGraphicalViewer().getContents();
		   for (Object obj : root.getChildren()){
	              //only UIContributionParts implement method updateButtonLocation
			   if (obj instanceof UIContributionPart){
	                  ((UIContributionPart) obj).updateButtonLocation();
	              }
		   }
	   }
   } 

	public GraphicalViewer getViewer() {
		return getGraphicalViewer();
	}
	
	public IAction getAction(String actionID) {
		return getActionRegistry().getAction(actionID);
	}


	@Override
	public void rootModelChanged()
	{
		// The new model is read from the context and installed through createContents, which also
		// flushes the command stack.
		RootModel rootModel = mDesignerContext.getRootModel();
		createContents(getViewer(),rootModel);
	}
	
	public void startCompoundOperation(){
		// Calling this again before endCompoundOperation replaces the collected operation without
		// sending it.
		mStorageOperation = new UIContributionComplexOperation(false);
		mCompoundOperationExecuting = true;
	}

	public void endCompoundOperation(){
		// Requires startCompoundOperation first. Only a non-empty operation is sent; it carries
		// the selection manager's redo and undo indexes, which are then cleared.
		if(!mStorageOperation.getOperationList().isEmpty()){
			List<Integer> redoIndexes = getSelectionManager().getRedoIndexes();
			List<Integer> undoIndexes = getSelectionManager().getIndexes();
			mStorageOperation.storeRedoIndexes(redoIndexes);
			mStorageOperation.storeUndoIndexes(undoIndexes);
			mModelRequestListener.handleOperationExecutionRequest(mStorageOperation);
			getSelectionManager().clearIndexes();
		}
		// Both fields are reset whether or not anything was sent, ending the compound edit.
		mStorageOperation = null;
		mCompoundOperationExecuting = false;
	}
	
	/**
	 * Null outside a compound edit.
	 */
	public ComplexOperation getStorageOperation(){
		return mStorageOperation;
	}
	
	public boolean isCompoundOperationExecuting(){
		return mCompoundOperationExecuting;
	}
	
	public UIContributionSelectionManager getSelectionManager(){
		return mSelectionManager;
	}
	
    /**
     * Structured selection of the editor's models, distinguishable from other
     * selections by its type
     */
    @SuppressWarnings("unchecked")
    public static class UIContributionSelection extends StructuredSelection
    implements IContentDesignerSelection
    {
        public UIContributionSelection(List list)
        {
            super(list);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null || !super.equals(obj))
            {
                return false;
            }
            return obj instanceof UIContributionSelection;
        }
    }

	/**
	 * Marks that a command is running until endExecution; only isExecutingCommand reads it.
	 */
	public void startExecution() {
		mCommandExecuting = true;
		
	}

	public void endExecution() {
		mCommandExecuting = false;
		
	}

	public boolean isExecutingCommand() {
		return mCommandExecuting;
	}

	/**
	 * Builds a move action bound to this editor; it is not registered or added to the popup
	 * actions.
	 */
	public MoveUIContributionAction createMoveAction(List<AbstractUIContributionModel> movingModels, BasicModel newParent, int targetIndex) {
		return new MoveUIContributionAction(this,movingModels,newParent,targetIndex);
	}

	/**
	 * Builds an insert action bound to this editor; like the move action it is not registered.
	 */
	public InsertUIContributionAction createInsertAction(List<AbstractUIContributionModel> modelsToInsert, BasicModel newParent, int targetIndex) {
		return new InsertUIContributionAction(this,modelsToInsert,newParent,targetIndex);
	}
}
