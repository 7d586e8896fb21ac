package de.dorrevia.mtext.workbench.markingdesigner.editor;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.ExtensionPackReferencesDialog;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.INameValidator;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.MarkingViewerFilter;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.NameDialog;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractMomsConfigurationObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionOwner.ExtensionOwnerType;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionPackOverridesOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionPackReferenceWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ImageConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingFormatWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * Provides a viewer and buttons to edit the current MOMS configuration (stacks, marking configurations, markings etc.).
 * Implements the New/Add, Rename and Delete operations.
 */
public class MarkingConfigurationComposite extends Composite
{
	// ----------------------------------------------------------------------------------------------------
    // MEMBERS
    // ----------------------------------------------------------------------------------------------------
	
	private TreeViewer mViewer;
	/**
	 * Owned by this composite: a provider is disposed before initialize() replaces it.
	 */
	private IContentProvider mContentProvider;
	private ILabelProvider mLabelProvider;
	
	/**
	 * Add button.
	 */
	protected Button mNewButton = null;
	
	/**
	 * Rename button.
	 */
	protected Button mRenameButton = null;
	
	/**
	 * Delete button.
	 */
	protected Button mDeleteButton = null;
	
	/**
	 * Extension pack references button.
	 */
	protected Button mExtPackRefButton = null;
	
	/**
	 * Current selection.
	 */
	protected List mSelectedList = new ArrayList();
	
	/**
	 * Current configuration. 
	 */
	private MomsConfigurationHandler mMomsConfigurationHandler;
	
	/**
	 * Allows multi-select in viewer.
	 */
	private boolean mAllowMultiSelection;
	
	/**
	 * Initial selection.
	 */
	private Object mSelection = null;

	/**
	 * Listener to notify about changes.
	 */
	private MarkingConfigurationChangeListener mChangeListener;
	
	/**
	 * If true, an area with buttons is displayed on the bottom of the viewer. If false, no buttons are displayed.
	 */
	private boolean mShowButtonBar;

	
    /**
     * Null until initialize() runs createActions(), so the getters return null before that.
     */
    protected IAction mActionAdd;
    protected IAction mActionRename;
    protected IAction mActionDelete;
    protected IAction mActionExtPackRef;

	
	/**
	 * If true, only marking objects (marking configurations and markings) and their parent objects (stacks and modifications)
	 * are displayed in the viewer.
	 */
	private boolean mMarkingsOnly;
	
	// ----------------------------------------------------------------------------------------------------
	// CONSTRUCTORS
	// ----------------------------------------------------------------------------------------------------

    /**
     * Creates the composite with the given parent.
     * @param parent Parent composite.
     * @param multiselect Defines if a multi-selection is allowed in the viewer.
     * @param markingsOnly If true, only marking objects (marking configurations and markings) and their parent objects (stacks and modifications)
     * are displayed in the viewer.
     * @param changeListener Change listener to be notified about changes.
     * @param showButtonBar If true, an area with buttons is displayed on the bottom of the viewer. If false, no buttons are displayed.
     */
	public MarkingConfigurationComposite(final Composite parent, boolean multiselect, boolean markingsOnly, MarkingConfigurationChangeListener changeListener, boolean showButtonBar)
	{
		// Nothing else is built here; the tree, actions and buttons only exist after initialize(),
		// so getters return null before that call.
		super(parent, SWT.NONE);
		mAllowMultiSelection = multiselect;
		mMarkingsOnly = markingsOnly;
		mChangeListener = changeListener;
		mShowButtonBar = showButtonBar;
		
		// Zero margins let the tree line up with the edges of the parent.
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
	}

	// ----------------------------------------------------------------------------------------------------
	// METHODS
	// ----------------------------------------------------------------------------------------------------

    /**
     * Initializes the composite with the given configuration handler.
     * @param momsConfigurationHandler Handler containing information about the configuration to be edited.
     */
	public void initialize(MomsConfigurationHandler momsConfigurationHandler)
	{
		// initialize providers first
		if(momsConfigurationHandler != null)
		{
			// set configuration handler
			mMomsConfigurationHandler = momsConfigurationHandler;

			// create providers
			// dispose existing ones first
			if(mContentProvider != null)
			{
				// Only replaced when a handler is passed; a null handler keeps the previous
				// providers and handler.
				mContentProvider.dispose();
			}

			// create new content provider
        	mContentProvider = new MarkingConfigurationContentProvider(mMomsConfigurationHandler);
        
        	// dispose existing label provider first
        	if(mLabelProvider != null)
        	{
        		mLabelProvider.dispose();
        	}
        
        	// create new label provider
        	mLabelProvider = new MarkingConfigurationLabelProvider(mMomsConfigurationHandler);
		}

		// reuse the existing viewer and buttons when initialized again
		if(mViewer != null)
		{
			mViewer.setContentProvider(mContentProvider);
			mViewer.setLabelProvider(mLabelProvider);
			mViewer.setInput(mMomsConfigurationHandler);
			mViewer.expandAll();
			updateActions();
			return;
		}

		// create viewer
		createTreeViewer();
		// Must run after createTreeViewer(): an initial selection set there already calls
		// updateActions(), which is why that method checks the actions for null.
		createActions();

		// create buttons
		if(mShowButtonBar)
		{
			// Needs the actions first, because the buttons take their labels from them and run
			// them when pressed.
			createButtonsArea();
		}
		
		// Buttons start out enabled, so states are set once here; with an empty selection every
		// action is disabled.
		updateActions();
	}


	private void createActions()
	{
        mActionAdd = new Action(){
            public void run()
            {
            	createNewItem();
            }
        };
        mActionAdd.setText(Messages.getString("MarkingConfigurationDialog.NEW_BUTTON"));
        mActionAdd.setImageDescriptor(MarkingDesignerPlugin.getImageDescriptor("icons/add.gif"));

        mActionRename = new Action(){
            public void run()
            {
            	renameSelectedItem();
            }
        };
        mActionRename.setText(Messages.getString("MarkingConfigurationDialog.RENAME_BUTTON"));
        mActionRename.setImageDescriptor(MarkingDesignerPlugin.getImageDescriptor("icons/rename.gif"));

        mActionDelete = new Action(){
            public void run()
            {
            	deleteSelectedItems();
            }
        };
        mActionDelete.setText(Messages.getString("MarkingConfigurationDialog.DELETE_BUTTON"));
        mActionDelete.setImageDescriptor(MarkingDesignerPlugin.getImageDescriptor("icons/delete.gif"));

        mActionExtPackRef = new Action(){
            public void run()
            {
            	editExtPackReferences();
            }
        };
        mActionExtPackRef.setText(Messages.getString("MarkingConfigurationDialog.EXT_PACK_REF"));
	}

	protected void editExtPackReferences()
	{
		// Precondition: at least one selected element, otherwise get(0) throws; updateActions only
		// enables this for exactly one ExtensionOwner with a stack.
		Object selectedObject = mSelectedList.get(0);
		
		// extension pack references can only be edited for an extension pack
		if(selectedObject instanceof ExtensionOwner)
		{
			ExtensionOwner owner = (ExtensionOwner) selectedObject;
			
			// References are only edited for owners that return a stack; other owners leave this a
			// no-op.
			if(owner.getStack() != null)
			{
				String title = Messages.getString("MarkingConfigurationDialog.EXT_PACK_REF");
				ExtensionPackReferencesDialog dialog = new ExtensionPackReferencesDialog(getShell(), title);
				dialog.load(mMomsConfigurationHandler, owner);
				
				if(dialog.open() == Window.OK)
				{
					List<String> references = dialog.getReferences();
					
					// set new references on configuration object
					((ExtensionOwner) selectedObject).updateExtensionPackReferences(references);
				}
				
				// Disposed whether the dialog was confirmed or cancelled.
				dialog.dispose();
				
				// Refreshes even after cancel, so the tree always reflects the model afterwards.
				mViewer.refresh();
				updateActions();
			}			
		}
	}

	/**
     * Creates the buttons on the bottom of the composite.
     */
	protected void createButtonsArea()
	{
		// add new composite
		Composite buttonComposite = new Composite(this, SWT.NONE);
		
		// layout data fills horizontal area
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		buttonComposite.setLayoutData(layoutData);

		// layout places the four buttons in one row
		GridLayout buttonLayout = new GridLayout(4, false);
		buttonLayout.marginLeft = 5;
		buttonLayout.marginRight = 5;
		buttonLayout.marginTop = 0;
		buttonLayout.marginBottom = 5;
		buttonComposite.setLayout(buttonLayout);

		// new button
		mNewButton = new Button(buttonComposite, SWT.NONE);
		mNewButton.setText(mActionAdd.getText());
		// The button only runs the action; its enabled state is set separately in updateActions().
		mNewButton.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) 
			{
				mActionAdd.run();
			}

			public void widgetDefaultSelected(SelectionEvent e) 
			{
			}			
		});
		
		// rename button
		mRenameButton = new Button(buttonComposite, SWT.NONE);
		mRenameButton.setText(mActionRename.getText());
		mRenameButton.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) 
			{
				mActionRename.run();
			}

			public void widgetDefaultSelected(SelectionEvent e) 
			{
			}			
		});

		// delete button
		mDeleteButton = new Button(buttonComposite, SWT.NONE);
		mDeleteButton.setText(mActionDelete.getText());
		mDeleteButton.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) 
			{
				mActionDelete.run();
			}

			public void widgetDefaultSelected(SelectionEvent e) 
			{
			}			
		});

		// ext. pack. ref. button
		mExtPackRefButton = new Button(buttonComposite, SWT.NONE);
		mExtPackRefButton.setText(mActionExtPackRef.getText());
		mExtPackRefButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e)
			{
				mActionExtPackRef.run();
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
	}

    /**
     * Creates the tree viewer with content and label provider.
     * @return The viewer which displays the configuration.
     */
    protected TreeViewer createTreeViewer()
    {
    	// depending on the settings in the constructor either a multi-selection or single-selection is allowed in the viewer
        int selectionModel = SWT.SINGLE;
        // Multi-selection allows delete of several items; new, rename and ext. pack references
        // still need exactly one.
        if(mAllowMultiSelection)
        {
            selectionModel = SWT.MULTI;
        }
        int style = selectionModel | SWT.BORDER;

        // create treeviewer
        mViewer = new TreeViewer(new Tree(this, style));
        mViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mViewer.setContentProvider(mContentProvider);
        mViewer.setLabelProvider(mLabelProvider);
        
        // add listener to update the current selection if an item is selected
        mViewer.addSelectionChangedListener(new ISelectionChangedListener(){
            public void selectionChanged(SelectionChangedEvent event) 
            {
            	// update current selection
            	mSelectedList.clear();
            	// The list is cleared and refilled rather than replaced, so references from
            	// getSelectedList() and onSelectionChanged() stay the same live object.
            	List selectionList = ((IStructuredSelection) event.getSelection()).toList();
            	
            	for(int i = 0; i < selectionList.size(); i++)
            	{
            		mSelectedList.add(selectionList.get(i));
            	}
            	
            	// update actions
            	updateActions();
            	
            	if(mChangeListener != null)
            	{
            		mChangeListener.onSelectionChanged(mSelectedList);
            	}
            }        	
        });
        
        // define filter, if only marking elements are allowed
        if(mMarkingsOnly)
        {
        	// The filter only hides elements; getSelectedList() can only contain what is visible.
        	mViewer.addFilter(new MarkingViewerFilter());
        }
        
        // add double-click listener to expand/collapse items
        mViewer.addDoubleClickListener(new IDoubleClickListener() {

        	// perform double click action
			public void doubleClick(DoubleClickEvent event) 
			{
				ISelection selection = event.getSelection();
				
				// double click on structured selection expands/collapses item
				if(selection instanceof IStructuredSelection)
				{
					// get first selected object
					Object objectToExpandCollapse = ((IStructuredSelection) selection).getFirstElement();
					
					boolean isHandled = false;
					
					// notify change listener first
	            	if(mChangeListener != null)
	            	{
	            		// Returning true from the listener suppresses the default expand/collapse.
	            		isHandled = mChangeListener.onDoubleClickItem(objectToExpandCollapse);
	            	}
	            	
	            	// if action has not been consumed by listener, perform own default action
	            	if(isHandled == false)
	            	{
	            		// expand/collapse item
	            		doubleClickItem(objectToExpandCollapse);
	            	}
				}
			}
        	
        });
        
        // assign configuration
        mViewer.setInput(mMomsConfigurationHandler);
        // Expanded only after setInput; before that the tree has no items.
        mViewer.expandAll();
        
        // The initial selection must be set via setInitialSelection() before initialize() to take
        // effect.
        if(mSelection != null)
        {
        	// Setting the selection fires the selection listener, which fills mSelectedList and
        	// notifies the change listener while initialize() is still running.
        	mViewer.setSelection(new IStructuredSelection(){

                public Object getFirstElement() 
				{
					return mSelection;
				}

				public Iterator iterator() 
				{
					// not implemented
					return null;
				}

				public int size() 
				{
					// Always reports exactly the one initial element.
					return 1;
				}

				public Object[] toArray() 
				{
					return toList().toArray();
				}

				public List toList() 
				{
					List list = new ArrayList();
					list.add(mSelection);
					return list;
				}

				public boolean isEmpty() 
				{
					return false;
				}
        		
        	});       	
        }
        
        // return viewer
        return mViewer;
    }
    
	/**
	 * Updates the enabled states of all actions.
	 */
	protected void updateActions()
	{
		// enable the new button for a single selection which can contain new child objects
		boolean enable = mSelectedList.size() == 1 
				&& ((mSelectedList.get(0)) instanceof MarkingWrapper == false)
				&& ((mSelectedList.get(0)) instanceof ModificationWrapper == false)
				&& ((mSelectedList.get(0)) instanceof ImageConfigurationWrapper == false)
				&& ((mSelectedList.get(0)) instanceof ModificationConfigurationWrapper == false)
				&& ((mSelectedList.get(0)) instanceof MarkingFormatWrapper == false);
		
		// Actions and buttons are checked separately: buttons exist only with a button bar,
		// actions only after createActions().
		if(mActionAdd != null)
		{
			mActionAdd.setEnabled(enable);			
		}
		if(mNewButton != null)
		{
			mNewButton.setEnabled(enable);
		}
		
		// enable rename button for single selection if it is not the configuration
		enable = mSelectedList.size() == 1 
				&& (isSelected(Configuration.class) == false)
				&& (isCommonConfigurationOwnerSelected() == false)
				&& (isSelected(ExtensionPackOverridesOwner.class) == false)
				&& (isSelected(ExtensionPackReferenceWrapper.class) == false);
		
		if(mActionRename != null)
		{
			mActionRename.setEnabled(enable);
		}
		if(mRenameButton != null)
		{
			mRenameButton.setEnabled(enable);
		}

		// enable delete button for all elements except the configuration
		enable = mSelectedList.size() > 0
				&& (isSelected(Configuration.class) == false)
				&& (isCommonConfigurationOwnerSelected() == false)
				&& (isSelected(ExtensionPackOverridesOwner.class) == false)
				&& (isSelected(ExtensionPackReferenceWrapper.class) == false);
		
		if(mActionDelete != null)
		{
			mActionDelete.setEnabled(enable);
		}
		if(mDeleteButton != null)
		{
			mDeleteButton.setEnabled(enable);
		}

		// enable extension pack reference button for an extension pack
		enable = mSelectedList.size() == 1
				&& (mSelectedList.get(0) instanceof ExtensionOwner) 
				&& ((ExtensionOwner) mSelectedList.get(0)).getStack() != null;

		if(mActionExtPackRef != null)
		{
			mActionExtPackRef.setEnabled(enable);
		}
		if(mExtPackRefButton != null)
		{
			mExtPackRefButton.setEnabled(enable);
		}
	}
	
	/**
	 * @return True if one of the passed type is selected.
	 */
	public boolean isSelected(Class type)
	{
		// True if any element matches, not all; an empty selection gives false.
		boolean containsObject = false;
		
		for(Object current : mSelectedList)
		{
			if(type.isInstance(current))
			{
				containsObject = true;
				break;
			}			
		}
		
		return containsObject;
	}

	/**
	 * @return True if the common stack is selected.
	 */
	private boolean isCommonConfigurationOwnerSelected()
	{
		boolean containsObject = false;
		
		for(Object current : mSelectedList)
		{
			// Only the common stack is matched; other stacks and extension packs can still be
			// renamed or deleted.
			if(current instanceof ExtensionOwner
					&& ExtensionOwnerType.COMMON_STACK.equals(((ExtensionOwner) current).getType()))
			{
				containsObject = true;
				break;
			}			
		}
		
		return containsObject;
	}


    /**
     * Creates a new element in the configuration. Uses the current selection to detect which element to add.
     * If a stack, extension pack or extension pack reference is selected, a new marking or modification configuration wrapper is created.
     * If marking configuration wrapper is selected, a new marking wrapper is created.
     * If the configuration is selected, a new stack or extension pack is created.
     * 
     * @return The new configuration object. Null if no object is to be created for the current selection.
     */
    protected AbstractMomsConfigurationObject createNewItem()
    {
    	// create new object - only create the new object, if a name has been entered by the user
    	Object referenceObject = mSelectedList.get(0);
    	String title = Messages.getString("MarkingConfigurationDialog.ENTER_NAME");
    	final NameDialog dialog;
    	
    	// Stays null for a marking configuration, where only markings can be created and there is
    	// no type choice.
    	String[] items = null;
    	
    	// based on type of selected object, the new object may be a marking configuration or modification
    	if(referenceObject instanceof AbstractExtensionOwner
    			|| referenceObject instanceof ExtensionPackReferenceWrapper)
    	{
    		// The order matters: index 0 means marking configuration and 1 means modification
    		// configuration in createNewConfigurationWrapper().
    		items = new String[] {Messages.getString("NameDialog.Marking"), Messages.getString("NameDialog.Modification")};
    	}
    	else if(referenceObject instanceof Configuration)
    	{
    		// Index 0 creates a stack and 1 an extension pack, matching the switch below and in
    		// the validator.
    		items = new String[] {Messages.getString("NameDialog.Stack"), Messages.getString("NameDialog.ExtensionPack")};
    	}
    	
    	dialog = new NameDialog(getShell(), title, items);

		// set validator which checks for unique configuration object names
		dialog.setValidator(new INameValidator(){
			public boolean validate(String name) 
			{
				boolean isValid = true;
				
				
				// Only new stacks and extension packs are checked for unique names; other new
				// objects accept any name the dialog allows.
				if(referenceObject instanceof Configuration)
				{
					switch(dialog.getSelectedItem())
					{
					case 0:
						// new stack - no same name allowed amongst stacks
						isValid = validateExtensionOwnerName(name, ExtensionOwnerType.STACK, null);
						break; 
					case 1:
						// new extension pack - no same name allowed amongst extension packs
						isValid = validateExtensionOwnerName(name, ExtensionOwnerType.EXTENSION_PACK, null);
						break; 
					}
				}
				
				return isValid;
			}		
		});
		
    	// create new object
    	AbstractMomsConfigurationObject newItem = null;
    	Object objectToExpand = null;

    	if(dialog.open() == Window.OK)
    	{
    		// add name to new configuration
    		String newName = dialog.getName();
    		
    		// Owners are checked before references, so an object matching both is treated as an
    		// owner.
    		if(referenceObject instanceof AbstractExtensionOwner)
    		{
    			AbstractExtensionOwner extensionOwner = (AbstractExtensionOwner) referenceObject;
    			
    			// create new configuration wrapper
    			newItem = createNewConfigurationWrapper(extensionOwner, newName, dialog.getSelectedItem());
    			objectToExpand = referenceObject;
    		}
    		else if(referenceObject instanceof ExtensionPackReferenceWrapper)
    		{
    			// create marking wrapper or modification wrapper for extension pack overrides owner - depending on dialog selection
    			AbstractExtensionOwner extensionOwner = ((ExtensionPackReferenceWrapper) referenceObject).getExtPackOverridesOwner();
    			
    			// create new marking or modification configuration wrapper
    			newItem = createNewConfigurationWrapper(extensionOwner, newName, dialog.getSelectedItem());
    			objectToExpand = extensionOwner;
    		}
    		else if(referenceObject instanceof MarkingConfigurationWrapper)
    		{
    			// create marking
    			MarkingConfigurationWrapper markingConfigurationWrapper = (MarkingConfigurationWrapper) referenceObject;
    			MarkingWrapper markingWrapper = markingConfigurationWrapper.createMarkingWrapper(newName, true);
    			newItem = markingWrapper;
    			
    			objectToExpand = markingConfigurationWrapper;
    		}
    		else if(referenceObject instanceof Configuration)
    		{
    			// create new stack or extension pack, depending on selection
    			switch(dialog.getSelectedItem())
    			{
    			case 0:
    				newItem = mMomsConfigurationHandler.createStack(newName);
    				break; 
    			case 1:
    				newItem = mMomsConfigurationHandler.createExtensionPack(newName);
    				break; 
    			}
    			
    			// expand the complete configuration
    			objectToExpand = mMomsConfigurationHandler.getConfiguration();
    		}
    	}
    	
    	// refresh views
		refresh(objectToExpand);

    	// reveal item
    	if(newItem != null)
    	{
    		// Setting the selection fires the selection listener, so mSelectedList holds the new
    		// item before itemAdded is called.
    		mViewer.setSelection(new StructuredSelection(newItem), true);
    		
           	if(mChangeListener != null)
        	{
           		mChangeListener.itemAdded(newItem);
        	}
    	}
    	
    	// return new object
    	return newItem;
    }

	/**
	 * @param extensionOwner Parent for the new conf object.
	 * @param newName Name for the new configuration object.
	 * @param selectedItem Type of the configuration object (marking or modification?).
	 * @return The created configuration wrapper.
	 */
	protected AbstractMomsConfigurationObject createNewConfigurationWrapper(AbstractExtensionOwner extensionOwner, String newName, int selectedItem)
	{
		AbstractMomsConfigurationObject newItem = null;
		
		
		// Values other than 0 and 1 create nothing and return null.
		switch(selectedItem)
		{
		case 0:
			newItem = extensionOwner.createMarkingConfigurationWrapper(newName, false);
			break; 
		case 1:
			newItem = extensionOwner.createModificationConfigurationWrapper(newName, false);
			break; 
		}
		
		return newItem;
	}


	/**
	 * Checks that no other extension owner of the given type uses the given name (case-insensitive).
	 */
	protected boolean validateExtensionOwnerName(String name, ExtensionOwnerType type, ExtensionOwner current)
	{
		// A null current means a new name; otherwise current is skipped so an owner can keep its
		// own name.
		List<ExtensionOwner> configWrappers = mMomsConfigurationHandler.getExtensionOwners();
		
		for(ExtensionOwner extensionOwner : configWrappers)
		{
			// Only owners of the same type conflict: with a stack "Main", a new stack "main" is
			// rejected, an extension pack "main" is accepted.
			if(type.equals(extensionOwner.getType()) 
					&& extensionOwner.equals(current) == false
					&& extensionOwner.getName().equalsIgnoreCase(name))
			{
				return false;
			}
		}
		
		return true;
	}

	/**
     * Deletes all selected items from the viewer.
     */
    protected List<AbstractMomsConfigurationObject> deleteSelectedItems()
    {
    	List<AbstractMomsConfigurationObject> deletedObjects = new ArrayList<>();
    	
    	// Each item matches only the first branch that applies, so the more specific types are
    	// tested before AbstractConfigurationWrapper and ExtensionOwner.
    	for(Object item : mSelectedList)
    	{
    		// delete item
    		if(item instanceof MarkingWrapper)
    		{
    			MarkingWrapper markingWrapper = (MarkingWrapper) item;
    			AbstractExtensionOwner extensionOwner = markingWrapper.getParent().getOwner();
    			
    			// delete marking only if owner (common stack or extension pack) or marking configuration owner is not deleted
    			if(mSelectedList.contains(extensionOwner) == false
    					&& mSelectedList.contains(markingWrapper.getParent()) == false)
    			{
    				deletedObjects.add(markingWrapper);
    				markingWrapper.getParent().removeMarkingWrapper(markingWrapper);
    			}
    		}
    		else if(item instanceof ModificationWrapper)
    		{
    			ModificationWrapper modificationWrapper = (ModificationWrapper) item;
    			AbstractExtensionOwner extensionOwner = modificationWrapper.getParent().getOwner();
    			
    			// delete modification only if owner (common stack or extension pack) or modification configuration owner is not deleted
    			if(mSelectedList.contains(extensionOwner) == false
    					&& mSelectedList.contains(modificationWrapper.getParent()) == false)
    			{
    				deletedObjects.add(modificationWrapper);
					modificationWrapper.getParent().removeModificationWrapper(modificationWrapper);
    			}
    		}
    		else if(item instanceof MarkingFormatWrapper)
    		{
    			MarkingFormatWrapper formatWrapper = (MarkingFormatWrapper) item;
    			MarkingWrapper markingWrapper = formatWrapper.getParent();
    			AbstractExtensionOwner extensionOwner = markingWrapper.getParent().getOwner();
    			
    			// delete marking format only if owner (common stack or extension pack), marking configuration owner or marking is not deleted
    			if(mSelectedList.contains(extensionOwner) == false
    					&& mSelectedList.contains(markingWrapper.getParent()) == false
    					&& mSelectedList.contains(markingWrapper) == false)
    			{
    				deletedObjects.add(formatWrapper);
					markingWrapper.removeMarkingFormatWrapper(formatWrapper);
    			}
    		}
    		else if(item instanceof AbstractConfigurationWrapper)
    		{
    			AbstractConfigurationWrapper configWrapper = (AbstractConfigurationWrapper) item;
    			AbstractExtensionOwner extensionOwner = configWrapper.getOwner();
    			
    			// delete marking configuration only if owner (common stack or extension pack) is not deleted
    			if(mSelectedList.contains(extensionOwner) == false)
    			{
    				// Added for all three configuration types; another subclass would be reported
    				// as deleted without being removed.
    				deletedObjects.add(configWrapper);

    				if(configWrapper instanceof MarkingConfigurationWrapper)
    				{
    					extensionOwner.removeMarkingConfigurationWrapper((MarkingConfigurationWrapper) configWrapper);
    				}
    				else if(configWrapper instanceof ImageConfigurationWrapper)
    				{
    					extensionOwner.removeImageConfigurationWrapper((ImageConfigurationWrapper) configWrapper);
    				}
    				else if(configWrapper instanceof ModificationConfigurationWrapper)
    				{
    					extensionOwner.removeModificationConfigurationWrapper((ModificationConfigurationWrapper) configWrapper);
    				}
    			}
    		}
    		else if(item instanceof ExtensionOwner)
    		{
    			ExtensionOwner extensionOwner = (ExtensionOwner) item;
    			
    			// The common stack is never deleted, even if it reaches this loop despite
    			// updateActions.
    			if(ExtensionOwnerType.COMMON_STACK.equals(extensionOwner.getType()) == false)
    			{
    				deletedObjects.add(extensionOwner);
    				mMomsConfigurationHandler.deleteOwner(extensionOwner);
    			}
    		}
    	}
    	
    	// The listener is told only after all removals, in selection order.
    	for(AbstractMomsConfigurationObject deletedObject : deletedObjects)
    	{
        	if(mChangeListener != null)
        	{
        		boolean reloadViewer = mChangeListener.itemDeleted(deletedObject);
        		
        		// if deletion completes reload of configuration - no need to further process the deletion
        		if(reloadViewer)
        		{
        			// A true result means the listener reloaded everything, so the remaining
        			// objects are not reported.
        			break;
        		}
        	}    		
    	}

    	// update state of actions and buttons
    	mViewer.refresh();
    	updateActions();

    	return deletedObjects;
    }

    /**
     * Renames the selected item. This generates a name dialog window.
     * Renaming is only done if both original and new name are different.
     * 
     * @return Selected configuration object, if the name of this object has changed, null otherwise.
     */
    protected AbstractMomsConfigurationObject renameSelectedItem()
    {
    	AbstractMomsConfigurationObject result = null;
    	
    	// get current selection
    	final AbstractMomsConfigurationObject item = (AbstractMomsConfigurationObject) mSelectedList.get(0);
    	String oldName = item.getName();
    	
    	final NameDialog dialog;
    	String title = Messages.getString("MarkingConfigurationDialog.ENTER_NEW_NAME");

    	// create dialog
    	dialog = new NameDialog(getShell(), title);

		// set validator which checks for unique configuration object names
		dialog.setValidator(new INameValidator(){
			public boolean validate(String name) 
			{
				boolean isValid = true;
				
				// Only extension owners are validated; the renamed owner itself is excluded, so a
				// change in case alone passes.
				if(item instanceof ExtensionOwner)
				{
					// renamed stack or extension pack - no same name allowed amongst other owners of its type
					isValid = validateExtensionOwnerName(name, ((ExtensionOwner) item).getType(), (ExtensionOwner) item);
				}
				
				return isValid;
			}		
		});

    	// load old content
    	dialog.loadContent(oldName);
    	
    	// wait for user input
    	if(dialog.open() == Window.OK)
    	{
    		// add name to new configuration if entered name is valid
    		String newName = dialog.getName();
    		
    		// Case-sensitive: "Main" to "main" counts as a rename and calls the listener, while an
    		// unchanged name does nothing and returns null.
    		if(oldName.equals(newName) == false)
    		{
    			item.setName(newName);
    			
    			// update names of marking / modification configurations / markings / modifications assigned to this object
    			if(item instanceof AbstractConfigurationWrapper)
    			{
    				((AbstractConfigurationWrapper) item).itemRenamed();
    			}
    			
           		// inform listener
           		if(mChangeListener != null)
        		{
        			mChangeListener.itemRenamed(item);
        		}
           		
           		// selected object renamed
           		result = item;
    		}
    	}
    	
    	// refresh tree
    	mViewer.refresh();
    	updateActions();
    	
    	return result;
    }
    
    /**
     * Expands / collapses the item selected by a double click. If an item is expanded, its direct children are shown.
     * @param item Item to be expanded / collapsed.
     */
    private void doubleClickItem(Object item)
    {
		// double-click expands and collapses the current item
		if(mViewer.getExpandedState(item))
		{
			// Level 1 toggles only the direct children; deeper expansion states are left as they
			// are.
			mViewer.collapseToLevel(item, 1);
		}
		else
		{
			mViewer.expandToLevel(item, 1);
		}
    }
    
    /**
     * @return The current elements selected in the viewer.
     */
    public List getSelectedList()
    {
    	// The live list, cleared and refilled on every selection change; callers needing a
    	// snapshot must copy it.
    	return mSelectedList;
    }

    /**
     * Sets the element selected when the viewer is created.
     * @param selection Element to select initially.
     */
    public void setInitialSelection(Object selection)
    {
    	mSelection = selection;
    }

    /**
     * Refreshes the contents of the tree viewer after make changes. Expands the passed tree element.
     * @param itemToExpand Item to expand after model is updated. If null, nothing is expanded.
     */
    public void refresh(Object itemToExpand)
    {
    	// refresh tree
    	mViewer.refresh();
       	updateActions();
 
    	// expand selected item
    	if(itemToExpand != null)
    	{
    		// -1 expands all levels below the item, unlike the one-level toggle on double-click.
    		mViewer.expandToLevel(itemToExpand, -1);
    	}

    }
    
    /**
     * @return The tree viewer.
     */
    public TreeViewer getTreeViewer()
    {
    	return mViewer;
    }
    
    /**
     * @return The wrapped add action.
     */
    public IAction getActionAdd()
    {
    	return mActionAdd;
    }

    /**
     * @return The wrapped delete action.
     */
    public IAction getActionDelete()
    {
    	return mActionDelete;
    }

    /**
     * @return The wrapped rename action.
     */
    public IAction getActionRename()
    {
    	return mActionRename;
    }

    /**
     * @return The wrapped extension pack references action.
     */
    public IAction getExtPackReferences()
    {
    	return mActionExtPackRef;
    }


  /**
   * Interface to listen to changes of the configuration.
   */
  public interface MarkingConfigurationChangeListener
  {
    /**
     * Informs the listener that an item has been double-clicked. This can be used by the listener to replace the default action (expand / collapse).
     * 
     * @param item Item to be expanded / collapsed.
     * @return True, if the passed item has been handled by the listener. If false, a default action is taken, e.g. the item is expanded or collapsed.   
     */
    public boolean onDoubleClickItem(Object item);
    
  	/**
  	 * Listener is informed about changes of the selection in the viewer.
  	 * @param selectedItems New selected items.
  	 */
  	public void onSelectionChanged(List selectedItems);

  	/**
     * Listener is informed about a new configuration item.
  	 * @param newItem The newly added item.
     */
    public void itemAdded(AbstractMomsConfigurationObject newItem);

  	/**
     * Listener is informed about a renamed configuration item.
  	 * @param item Item which has been renamed.
     */
    public void itemRenamed(AbstractMomsConfigurationObject item);
    
  	/**
     * Listener is informed about a deleted configuration item. One single object (stack or extension pack) or
     * marking objects (marking configuration, marking, modification etc.) may have been deleted.
     * 
     * @param deletedObject Object which has been deleted.
     * @return True, if the content of the viewer and all other editor pages has been reloaded by the listener. In this
     * case, the remaining deleted objects are not reported to the listener.
     */
    public boolean itemDeleted(AbstractMomsConfigurationObject deletedObject);
  }

}
