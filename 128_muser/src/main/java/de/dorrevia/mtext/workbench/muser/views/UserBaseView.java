/*
 * Abstract workbench view base for browsing and editing user objects (users, roles, dictionaries)
 * on the active server. Each edit is an undoable operation in the plugin's shared operation
 * history, tagged with this view's undo context. History notifications raise or lower a per-object
 * counter in mDirtyUserObjects, and that counter drives the dirty flag, the save prompts and the
 * list that applyChanges sends to the server through the operation handler. Switching servers
 * first saves or discards pending edits, then clears them, builds a new undo context and
 * recomputes read/write approval from the user-rights-admin permission. Subclasses supply the tree
 * contents, object invalidation, list removal and key-based property updates.
 */
package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.clientserver.userprops.IUserPropertiesChangeListener;
import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.user.IMultipleUserOperation;
import de.dorrevia.mtext.workbench.controlcenter.user.IUserChangeListener;
import de.dorrevia.mtext.workbench.controlcenter.user.IUserOperationApprover;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserDeleteOperation;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperation;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.IDirtyUserProvider;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractActiveServerColumnsView;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.clipboard.MUserDropListener;
import de.dorrevia.mtext.workbench.muser.operations.AddKeyBasedPropertyOperation;
import de.dorrevia.mtext.workbench.muser.operations.KeyBasedPropertyOperation;
import de.dorrevia.mtext.workbench.muser.operations.RemoveKeyBasedPropertyOperation;
import de.dorrevia.mtext.workbench.muser.operations.SetKeyBasedPropertyOperation;
import de.dorrevia.mtext.workbench.muser.operations.SetPropertyOperation;
import de.dorrevia.mtext.workbench.muser.property.MUserPropertySheetPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.Timer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * The constructor registers the view with the plugin's user operations as a change listener and an
 * operation approver, and dispose unregisters both. Subclasses must implement refreshViewContents,
 * removeFromList, invalidateUsers and updateKeyProperties.
 */
public abstract class UserBaseView extends AbstractActiveServerColumnsView implements IOperationHistoryListener,
    ISaveablePart2, IUserPropertiesChangeListener, IUserChangeListener, IDirtyUserProvider,
    ITabbedPropertySheetPageContributor, MUserDropListener, IUserOperationApprover, IPartListener {

    /**
     * Standard workbench delete command id. makeActions activates mActionRemoveItem as its
     * handler, so the delete key binding runs deleteSelectedUsers.
     */
    private static final String DELETE_ACTION_ID = "org.eclipse.ui.edit.delete";

    /**
     * Attached only when a subclass calls addListenerToShowProp. The properties view is requested
     * with VIEW_CREATE, so it is created without being activated.
     */
    private IDoubleClickListener mDoubleClickListener = new IDoubleClickListener() {
        public void doubleClick(DoubleClickEvent event) {
            IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
            IWorkbenchPage page = window.getActivePage();

            try {
                page.showView(CommonPlugin.getPropertiesViewID(), null, IWorkbenchPage.VIEW_CREATE);
            } catch (PartInitException e) {
                // If the view cannot be opened, a warning dialog is shown and the exception is
                // logged; nothing else changes.
                CommonPlugin.errorMessage(this.getClass(), Messages.getString("UserBaseView.Warning"), e.getLocalizedMessage());
                CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
            }
        }
    };

    
    /**
     * Operation limit for this view's undo context in the shared history. It is applied every time
     * activeDescriptorChangedInternal creates a new context.
     */
    private static final int DEFAULT_UNDO_LIMIT = 5000;

    protected Action mExpandAllAction;
    protected Action mCollapseAllAction;
    protected RefreshAction mActionRefreshView;
    protected Action mActionRemoveItem;

    /**
     * Dirty objects in the order they first became dirty, kept in step with the keys of
     * mDirtyUserObjects by modifyDirtyList. applyChanges sends objects in this order.
     */
    protected ArrayList<MUserObject> mDirtyUserObjectList = new ArrayList<>();
    /**
     * Net count of recorded or redone operations minus undone ones for each dirty object; an entry
     * is removed when its count reaches zero. It stays null until the first active server change,
     * which is why isModified and clear check for null.
     */
    protected HashMap<MUserObject, Integer> mDirtyUserObjects;
    
    /**
     * Stays NONE until a server is active; READ_WRITE only when the user-rights-admin permission
     * is granted, otherwise READ_ONLY.
     */
    private IUserOperationApprover.Approved mIsEnabled = IUserOperationApprover.Approved.NONE;

    /**
     * Re-fetched from the plugin on each server change. Used to send modifications, refresh, and
     * check connection and closing state.
     */
    protected MUserOperationHandler mOperationHandler;
    /**
     * Filled only by selectionChanged and holds only MUserObject elements; deletion and
     * canDeleteSelected work from it.
     */
    protected final ArrayList<MUserObject> mSelectedUsers = new ArrayList<>();
    /**
     * Every operation this view executes or records is tagged with this context.
     * historyNotification filters on it and clear flushes the history kept for it.
     */
    protected IUndoContext mUndoContext;
	/**
	 * Created lazily by getUserMessages.
	 */
	Messages mMessages;

    protected boolean mMultipleConfirm = false;
    
    /**
     * Obtained once in connectPartSelectionService; dispose removes the part listener only if it
     * was set.
     */
    private IPartService mPartService;
    private IContextActivation mContextActivation;
    /**
     * Kept so that dispose can deactivate the delete command handler activated in makeActions.
     */
    private IHandlerActivation mRemoveItemActivation;
    /**
     * The most recently installed undo/redo handlers, kept so connectUndoRedoHandler can dispose
     * them when it installs replacements.
     */
    private UndoActionHandler mUndoActionHandler;
    private RedoActionHandler mRedoActionHandler;
    /**
     * Shutdown listener registered in createPartControl and removed in dispose.
     */
    private IWorkbenchListener mWorkbenchListener;

	/**
	 * IPartListener callbacks do nothing here; subclasses can override them to react once
	 * connectPartSelectionService has registered the view.
	 */
	public void partActivated(IWorkbenchPart part) {
	}

	public void partBroughtToTop(IWorkbenchPart part) {
	}

	public void partClosed(IWorkbenchPart part) {
	}

	public void partDeactivated(IWorkbenchPart part) {
	}

	public void partOpened(IWorkbenchPart part) {
	}
	
	/**
	 * The null check registers the listener at most once, even if this is called repeatedly. It
	 * needs the site, so call it only after the view has been initialised.
	 */
	protected void connectPartSelectionService() {
        if (mPartService == null) {
            mPartService = (IPartService)getSite().getService(IPartService.class);
            mPartService.addPartListener(this);
        }
	}
	

    /**
     * Registration happens at construction, before any controls exist, so change notifications and
     * approval queries reach the view from the start.
     */
    public UserBaseView() {
        ControlCenterPlugin.getDefault().getMUserOperations().registerUserChangeListener(this);
        ControlCenterPlugin.getDefault().getMUserOperations().registerUserOperationApprover(this);
    }

    /**
     * Order matters here. Pending edits for the old server are saved or discarded through a Yes/No
     * prompt without a cancel option, and only then does clear run, because clear discards edits
     * and flushes the old context. The return value of applyChanges is not used.
     */
    @Override
    protected void activeDescriptorChangedInternal(IServerDescriptor activeServerDescriptor) {
        // save changes for current server
        if (isModified()) {
        	applyChanges(true, false);
        }

        // Must run while mUndoContext still refers to the old server's context, so that its
        // history is flushed before the field is replaced.
        clear();
        
        // The label combines the server name with the view title, or uses a generic message when
        // no server is active.
        mUndoContext = new ObjectUndoContext(this,
            activeServerDescriptor == null ? Messages.getString("UserBaseView.undo_context_name") : //$NON-NLS-1$
                (activeServerDescriptor.getName() + getTitle()));

        getOperationHistory().setLimit(mUndoContext, DEFAULT_UNDO_LIMIT);
        
        // Each server starts with an empty counter map.
        mDirtyUserObjects = new HashMap<>();

        mOperationHandler = ControlCenterPlugin.getDefault().getMUserOperations()
            .getCurrentMUserOperationHandler();
        
        
        // A null descriptor gives NONE, the admin permission gives READ_WRITE, and anything else
        // gives READ_ONLY. The field is assigned directly rather than through setEnabled, so
        // updateUI is not triggered here.
        if (activeServerDescriptor != null) {
            mIsEnabled = isUserRightsAdmin(activeServerDescriptor) ? Approved.READ_WRITE : Approved.READ_ONLY;
        } else {
            mIsEnabled = Approved.NONE;
        }
        
        // The view site is still null before the view is initialised; in that case
        // createPartControl connects the handlers later.
        if (getViewSite() != null) {
            connectUndoRedoHandler();
        }
        
		refreshViewContents();
		
		// Notifies the workbench so the save state and title reflect the cleared dirty map.
		firePropertyChange(IEditorPart.PROP_DIRTY);
    }

	/**
	 * When the view is modified, the user is prompted with a cancel option. A save or a discard
	 * (TRUE or FALSE) allows the change; a cancel or a failed save (null) blocks it. Without
	 * modifications the superclass decides.
	 */
	@Override
    public boolean allowDescriptorChange(IServerDescriptor activeServerDescriptor, boolean stateChange) {
        if (isModified()) {
            if (applyChanges(true, true) != null) {
                return true; // changes applied therefore descriptor change allowed
            }
            return false;
        } else {
            return super.allowDescriptorChange(activeServerDescriptor, stateChange);
        }
    }

    /**
     * Unlike a server change, an update discards pending edits without asking and keeps the
     * current undo context. The descriptor must be non-null because its state is read. A
     * disconnected server goes through setEnabled, which also updates the UI when actions exist.
     */
    @Override
    protected void activeDescriptorUpdatedInternal(IServerDescriptor activeServerDescriptor) {
        clear();
        
        if (activeServerDescriptor.getState() == IServerDescriptor.ServerState.DISCONNECTED) {
            setEnabled(Approved.NONE);
        } else {
            mIsEnabled = isUserRightsAdmin(activeServerDescriptor) ? Approved.READ_WRITE : Approved.READ_ONLY;
        }

        refreshViewContents();

		firePropertyChange(IEditorPart.PROP_DIRTY);
    }
    
    /**
     * Adds an operation to the history without executing it; the change it describes has already
     * been applied to the object. The resulting OPERATION_ADDED event is what historyNotification
     * counts as +1.
     */
    protected void addAction(IUndoableOperation operation) {
        operation.addContext(mUndoContext);
        getOperationHistory().add(operation);
    }

    /**
     * Sends the dirty objects one at a time and stops at the first failure, or when the handler is
     * closing or disconnected; objects after that point are not sent and false is returned. An
     * empty dirty list returns true.
     */
    public boolean applyChanges() {
        // clone list to avoid concurrent modification exception
        List<MUserObject> list = new ArrayList<>();
        list.addAll(mDirtyUserObjectList);

        boolean res = true;
        // send changes to server
        for (MUserObject userObject : list) {
            if (mOperationHandler.isClosing() || !mOperationHandler.isConnected()) {
                res = false;
                break;
            }
            res = mOperationHandler.modifyUser(userObject);
            if (!res) {
                break;
            }
        }

        // Runs even when the loop stopped early.
        mOperationHandler.removeEmptyObjectReferences();

        firePropertyChange(IEditorPart.PROP_DIRTY);
        
        return res;
    }

    /**
     * Package-private shortcut that always offers a cancel option in the prompt.
     */
    Boolean applyChanges (boolean confirm) {
        return applyChanges(confirm, true);
    }
    
    /**
     * Returns TRUE when the edits were saved (or when nothing was modified), FALSE when they were
     * discarded, and null when the user cancelled or the save failed. With confirm false there is
     * no prompt and the edits are saved. Example: the user answers No, the prompt returns 1, apply
     * becomes FALSE and clear discards the edits.
     */
    Boolean applyChanges (boolean confirm, boolean cancelEnabled) {
        Boolean apply = Boolean.TRUE;
        if (isModified()) {
            if (confirm) {
                // Codes follow ISaveablePart2: 0 yes, 1 no, 2 cancel. A "no" answer can still come
                // back as 2 when discarding is refused in promptToSaveOnClose.
                switch (promptToSaveOnClose(cancelEnabled)) {
                // yes
                case 0:
                    apply = Boolean.TRUE;
                    break;
                // no
                case 1:
                    apply = Boolean.FALSE;
                    break;
                // cancel
                case 2:
                    apply = null;
                    break;
                }
            }
            // A failed save becomes null, so callers treat it like a cancel and the edits are
            // kept.
            if (apply != null && apply) {
                if (!applyChanges()) {
                    apply = null;
                }
            }
            if (apply != null && !apply) {
                clear(); // discard changes
            }
        }
        return apply;
    }
    

    /**
     * Existing objects have their property edits rolled back. New, never-saved objects are taken
     * out of the view through removeFromList, but only when an activation server is available.
     * Both dirty structures are then emptied and the undo and redo history of the context is
     * flushed, so nothing can be undone afterwards.
     */
    public void clear() {
    	if (mDirtyUserObjects != null) {
	        for (MUserObject user : mDirtyUserObjects.keySet()) {
	            if (!user.isNew()) {
	                user.getUserProperties().discardChanges();
	            } else if (getMTextActivationServer() != null) {
	                removeFromList(user);
	            }
	        }
	        mDirtyUserObjects.clear();
        
	        if (mDirtyUserObjectList != null) {
	        	mDirtyUserObjectList.clear();
	        }
    	}

        if (mUndoContext != null) {
            getOperationHistory().dispose(mUndoContext, true, true, false);
        }
        
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    /**
     * Connects undo/redo action handlers to global actions.
     */
    void connectUndoRedoHandler() {
        // Does nothing until an undo context exists. The new handlers become the global handlers
        // before the previous pair is disposed, so repeated calls on each server change replace
        // the handlers rather than accumulate them.
        if (mUndoContext != null) {
            IActionBars bars = getViewSite().getActionBars();
            UndoActionHandler undoAction = new UndoActionHandler(getSite(), mUndoContext);
            RedoActionHandler redoAction = new RedoActionHandler(getSite(), mUndoContext);

            bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
            bars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);

            if (mUndoActionHandler != null) {
                mUndoActionHandler.dispose();
            }
            if (mRedoActionHandler != null) {
                mRedoActionHandler.dispose();
            }
            mUndoActionHandler = undoAction;
            mRedoActionHandler = redoAction;
        }
    }
    

    /**
     * apply a key based property change to all dependent objects in the dirty list
     * 
     * @param mUserObject
     *            the current mUser object.
     * @param prop
     *            the property to be contributed for other dependencies.
     */
    public void contributeToKeyProperty(MUserObject mUserObject, UserProperty<KeyBasedProperty> prop) {
        // Mirrors unsaved membership changes across both sides of a relation. For a user's ROLES,
        // every dirty object whose USERS dirty elements contain this user's key gets its own key
        // added to the user's roles with a null value; for a role's USERS it works the other way.
        // Example: role R is dirty with user U's key among its dirty USERS, so calling this with U
        // and ROLES puts R's key into U's role elements. Returns early if the object has no such
        // property.
        KeyBasedProperty property = (KeyBasedProperty) mUserObject.getUserProperties().getProperty(prop, null);
        if (property == null) {
            return;
        }
        // Other property ids, and ROLES or USERS on objects of the other kind, change nothing.
        switch (prop.getId()) {
            case ROLES:
                if (mUserObject instanceof MTextUser) {
                    for (MUserObject dirtyObj : mDirtyUserObjectList) {
                        if (dirtyObj.getUserProperties().containsProperty(UserProperty.USERS)) {
                            KeyBasedProperty hostProp = (KeyBasedProperty) dirtyObj.getUserProperties().getProperty(
                                    UserProperty.USERS, null);
                            if (hostProp != null && hostProp.getDirtyElements().contains(mUserObject.getKey())) {
                                property.getElements().put(dirtyObj.getKey(), null);
                            }
                        }
                    }
                }
                break;
            case USERS:
                if (mUserObject instanceof MUserRole) {
                    for (MUserObject dirtyObj : mDirtyUserObjectList) {
                        if (dirtyObj.getUserProperties().containsProperty(UserProperty.ROLES)) {
                            KeyBasedProperty hostProp = (KeyBasedProperty) dirtyObj.getUserProperties().getProperty(
                                    UserProperty.ROLES, null);
                            if (hostProp != null && hostProp.getDirtyElements().contains(mUserObject.getKey())) {
                                property.getElements().put(dirtyObj.getKey(), null);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Makes the viewer the site's selection provider, so other parts such as the properties view
     * receive its selection.
     */
    protected void setDefaultSelectionProvider() {
    	getSite().setSelectionProvider(mViewer);
    }
    
    protected void addListenerToShowProp() {
        mViewer.addDoubleClickListener(mDoubleClickListener);
    }

    /**
     * Order: listen to the history, register the shutdown hook, connect undo/redo (this does
     * nothing while no context exists yet), activate the key binding context, and, if a server is
     * already active, run the update path to set approval and contents.
     */
    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);

        getOperationHistory().addOperationHistoryListener(this);

        mWorkbenchListener = new IWorkbenchListener() {
            public boolean preShutdown(IWorkbench workbench, boolean forced) {
                // On a non-forced shutdown, edits are confirmed once through the handler. A null
                // answer means cancel and vetoes the shutdown; any other answer marks the handler
                // as closing. While it is closing, later prompts answer No without a dialog and
                // applyChanges sends nothing. If the handler is already closing, this returns true
                // without prompting.
                if (!forced && mOperationHandler != null && !UserBaseView.this.mOperationHandler.isClosing()) {
                    Boolean res = mOperationHandler.confirmChanges();
                    mOperationHandler.setClosing(res != null);
                    if (res != null) {
                        return true;
                    }
                    return false;
                }
                return true;
            }

            // Resets the closing flag that preShutdown set.
            public void postShutdown(IWorkbench workbench) {
                if (mOperationHandler != null) {
                    mOperationHandler.setClosing(false);
                }
            }
        };
        getViewSite().getWorkbenchWindow().getWorkbench().addWorkbenchListener(mWorkbenchListener);

        connectUndoRedoHandler();
        
        activateContext();
        
		if (getActiveServerDescriptor() != null) {
			activeDescriptorUpdatedInternal(getActiveServerDescriptor());
		}
    }
    
    /**
     * The activation is kept so that deactivateContext can reverse exactly this activation.
     */
    protected void activateContext() {
        IContextService contextService = (IContextService) getSite().getService(IContextService.class);
        mContextActivation = contextService.activateContext("de.dorrevia.mtext.workbench.muser.maincontext");
    }
    
    /**
     * Clearing the field makes a second call do nothing.
     */
    protected void deactivateContext() {
    	if (mContextActivation != null) {
	        IContextService contextService = (IContextService) getSite().getService(IContextService.class);
	        contextService.deactivateContext(mContextActivation);
	        mContextActivation = null;
    	}
    }

    /**
     * Deleted and read-only objects are skipped. If nothing is left, confirmDeletion returns false
     * and neither a dialog nor an operation follows. The deletion runs through doAction, so it is
     * undoable and counts toward the dirty state.
     */
    public void deleteSelectedUsers() {
        ArrayList<MUserObject> users = new ArrayList<>();
        for (MUserObject user : mSelectedUsers) {
            if (!user.isDeleted() && !user.isReadOnly()) {
                users.add(user);
            }
        }
        if (confirmDeletion(users)) {
            doAction(new MUserDeleteOperation(users));
        }
    }

    /**
     * The message key gets a type suffix only when every object with a known type reports the same
     * one; objects with a null type are ignored in that comparison. Example: two objects of type X
     * give the key "UserBaseView.Confirm_delete_X" with argument 2, while a single named object
     * uses the "_one" key with its name. Mixed types drop the suffix.
     */
    protected boolean confirmDeletion(List<?> objects) {
        if (objects.size() == 0) {
            return false;
        }

        String firstObjectName = getObjectName(objects.get(0));
        String objectType = null;

        for (Object object : objects) {
            String nextType = getObjectType(object);
            if (objectType == null) {
                objectType = nextType;
            } else if (nextType != null && !objectType.equals(nextType)) {
                objectType = null;
                break;
            }
        }

        if (objectType == null) {
            objectType = ""; //$NON-NLS-1$
        } else {
            objectType = "_" + objectType;
        }

        String message;
        if (objects.size() == 1 && firstObjectName != null) {
            message = Messages.format("UserBaseView.Confirm_delete_one" + objectType, firstObjectName);
        } else {
            message = Messages.format("UserBaseView.Confirm_delete" + objectType, objects.size());
        }

        // Only an explicit OK confirms; a null result counts as cancel.
        Boolean result = CommonPlugin.questionOkCancelMessage(getSite().getShell(),
            Messages.getString("UserBaseView.Confirmation"), message);

        return Boolean.TRUE.equals(result);
    }

    /**
     * Returns null for non-user objects or unnamed ones, and a null name switches the prompt to
     * the count-based message.
     */
    protected String getObjectName(Object object) {
        if (object instanceof MUserObject) {
            MUserObject user = (MUserObject) object;
            UserProperties userProperties = user.getUserProperties();
            return userProperties.getStringPropertyValue(UserProperty.NAME, null);
        }

        return null;
    }

    /**
     * Enum constant name of the object's type; it is used as the message key suffix.
     */
    protected String getObjectType(Object object) {
        if (object instanceof MUserObject) {
            return ((MUserObject) object).getObjectType().name();
        }

        return null;
    }

    /**
     * Any remaining edits are discarded here without a prompt, and then every listener,
     * registration, context and handler acquired earlier is released before the superclass
     * disposes.
     */
    @Override
    public void dispose() {
    	if (mPartService != null) {
            mPartService.removePartListener(this);
        }
    	
        clear();

        getOperationHistory().removeOperationHistoryListener(this);
        if (mWorkbenchListener != null) {
            getSite().getWorkbenchWindow().getWorkbench().removeWorkbenchListener(mWorkbenchListener);
            mWorkbenchListener = null;
        }
        ControlCenterPlugin.getDefault().getMUserOperations().unregisterUserChangeListener(this);
        ControlCenterPlugin.getDefault().getMUserOperations().unregisterUserOperationApprover(this);

        deactivateContext();
        
        IHandlerService service = (IHandlerService) getSite().getService(IHandlerService.class);
        if (mRemoveItemActivation != null) {
            service.deactivateHandler(mRemoveItemActivation);
        }

        super.dispose();
    }

    /**
     * Defaults the property focused afterwards to the NAME property.
     */
    protected IStatus doAction(IUndoableOperation operation, boolean focusNewItem) {
        return doAction(operation, focusNewItem, UserProperty.UserPropertyType.NAME);
    }
    
    /**
     * Only when the result is the Status.OK_STATUS instance itself and the operation is an
     * MUserOperation does it select and reveal the affected object, open the properties view and
     * ask the page to focus selectProperty. If the view cannot be opened, the new selection still
     * stands.
     */
    protected IStatus doAction(IUndoableOperation operation, boolean focusNewItem, UserProperty.UserPropertyType selectProperty) {
        IStatus result = doAction(operation);
        if (focusNewItem && result == Status.OK_STATUS && operation instanceof MUserOperation) {
            Object user = extractObjectForSelection(operation);
            if (user != null) {
                mViewer.setSelection(new StructuredSelection(user), true);
                IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
                IWorkbenchPage page = window.getActivePage();
            	try {
            		PropertySheet view = (PropertySheet) page.showView(CommonPlugin.getPropertiesViewID());
                    IPage propertyPage = view.getCurrentPage();
                    if (propertyPage instanceof MUserPropertySheetPage) {
                    	((MUserPropertySheetPage) propertyPage).selectProperty(selectProperty);
                    }
            	} catch (PartInitException e) {
            	}
            }
        }
        
        return result;
    }

    /**
     * Returns the object to be selected after the operation was executed. Subclasses may override this where it
     * differs from the mUser attached to the operation.
     * 
     * @param operation
     *            the executed operation.
     * @return the object to select or <code>null</code>.
     */
    protected Object extractObjectForSelection(IUndoableOperation operation) {
    	// By default the object to select is the user attached to the operation; for other
    	// operation types there is none.
    	return operation instanceof MUserOperation ? ((MUserOperation) operation).getUser() : null;
    }
    
    /**
     * The context must be added before executing so that historyNotification recognises the
     * operation and the undo/redo handlers list it. An ExecutionException is reported and logged,
     * and the method then returns CANCEL_STATUS.
     */
    protected IStatus doAction(IUndoableOperation operation) {
        operation.addContext(mUndoContext);

        IStatus result = Status.CANCEL_STATUS;
        try {
            result = getOperationHistory().execute(operation, null, this);
        } catch (ExecutionException e) {
            CommonPlugin.errorMessage(this.getClass(), Messages.getString("UserBaseView.Warning"), e.getLocalizedMessage());
            CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
        }

        return result;
    }

    /**
     * Saves, then rebuilds the list without reloading the selection; a failed save is not reported
     * here.
     */
    public void doSave(IProgressMonitor monitor) {
        applyChanges();
        refreshListInternal(false, false);
    }

    /**
     * Never offered, because isSaveAsAllowed returns false.
     */
    public void doSaveAs() {
        // not allowed
    }

    /**
     * Null until the first active server change.
     */
    public HashMap<MUserObject, Integer> getDirtyUsers() {
        return mDirtyUserObjects;
    }

    /**
     * The viewer also reports expanded nodes that sit under collapsed ancestors, so each path is
     * cut at its first collapsed segment and only the visible part gets restored. Example: for
     * path A/B/C with A expanded and B collapsed, the loop stops at segment 1 and getSubPath
     * returns A. The result is null when there is no tree viewer.
     */
    public TreePath[] getExpandedVisibleTreePaths() {
        if (getTreeViewer() == null) {
            return null;
        }
        TreePath[] paths = getTreeViewer().getExpandedTreePaths();
        ArrayList<TreePath> result = new ArrayList<>();
        for (TreePath treePath : paths) {
            TreePath resultPath = treePath;
            for (int segment = 0; segment < treePath.getSegmentCount(); segment++) {
                if (!getTreeViewer().getExpandedState(treePath.getSegment(segment))) {
                    resultPath = getSubPath(treePath, segment);
                    break;
                }
            }
            if (treePath != null) {
                result.add(resultPath);
            }
        }

        return result.toArray(new TreePath[result.size()]);
    }

    /**
     * One history is shared by all views of the plugin; undo contexts keep their operations apart.
     */
    public IOperationHistory getOperationHistory() {
        return ControlCenterPlugin.getDefault().getMUserOperations().getOperationHistory();
    }
    
    /**
     * Returns the first count segments. Example: count 2 on A/B/C gives A/B; a count of zero or
     * less gives null.
     */
    protected TreePath getSubPath(TreePath path, int count) {
        if (count <= 0) {
            return null;
        }
        ArrayList<Object> segments = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            segments.add(path.getSegment(i));
        }

        return new TreePath(segments.toArray(new Object[count]));
    }

    /**
     * ADDED and REDONE count +1 and UNDONE counts -1. ABOUT_TO_* and REMOVED events are ignored
     * entirely. Any other event, such as DONE, leaves the counts unchanged but still invalidates
     * the objects and refreshes the dirty flag. Only MUserOperation events in this view's context
     * take part in the counting.
     */
    public void historyNotification(OperationHistoryEvent event) {
        if (!(event.getOperation() instanceof MUserOperation)) {
            return;
        }

        MUserOperation operation = (MUserOperation) event.getOperation();
        Boolean redone = null;

        switch (event.getEventType()) {
            case OperationHistoryEvent.ABOUT_TO_EXECUTE:
            case OperationHistoryEvent.ABOUT_TO_REDO:
            case OperationHistoryEvent.ABOUT_TO_UNDO:
            case OperationHistoryEvent.OPERATION_REMOVED:
            	return;
            case OperationHistoryEvent.OPERATION_ADDED:
            case OperationHistoryEvent.REDONE:
            	redone = true;
                break;
            case OperationHistoryEvent.UNDONE:
                redone = false;
                break;
            default:
                break;
            }

        // The break means the operation is counted once per event, even if its contexts repeat.
        for (IUndoContext undocontext : operation.getContexts()) {
            if (undocontext.equals(mUndoContext)) {
                if (redone != null) {
                    changeDirtyOperation(operation, redone);
                }
                // The dirty set is read after the count update, so an object whose count just
                // reached zero is still refreshed, because the operation's own users are added as
                // well.
                HashSet<MUserObject> updateUsers = new HashSet<>();
                updateUsers.addAll(getDirtyUsers().keySet());

                if (operation instanceof IMultipleUserOperation) {
                    updateUsers.addAll(((IMultipleUserOperation) operation).getUserObjects());
                } else {
                    updateUsers.add(operation.getUser());
                }
                invalidateUsers(updateUsers, operation.changeCount());
                firePropertyChange(IEditorPart.PROP_DIRTY);
                break;
            }
        }

        // This is outside the context loop, so key-based property updates run for such operations
        // from any context.
        if (redone != null && operation instanceof KeyBasedPropertyOperation) {
            updateKeyProperties((KeyBasedPropertyOperation) operation, redone);
        }
    }

    /**
     * Update the key based property upon changes in the history mechanism.
     * 
     * @param operation
     *            the {@link KeyBasedPropertyOperation}.
     * @param redone
     *            <code>true</code> if operation is redone, <code>false</code> if operation is undone.
     */
    abstract void updateKeyProperties(KeyBasedPropertyOperation operation, boolean redone);

    /**
     * Example: the first edit of U gives a count of 1, a second edit gives 2, an undo gives 1, and
     * another undo gives 0, which removes U from both structures. An undo with no prior entry,
     * such as after clear, starts the count at -1; any non-zero count, positive or negative, keeps
     * the object dirty.
     */
    public void changeDirtyOperation(MUserOperation userOp, boolean add) {
        List<MUserObject> userList;
        if (userOp instanceof IMultipleUserOperation) {
            userList = ((IMultipleUserOperation) userOp).getUserObjects();
        } else {
            userList = new ArrayList<>();
            userList.add(userOp.getUser());
        }
        for (MUserObject user : userList) {
            Integer cnt = mDirtyUserObjects.get(user);
            if (cnt == null) {
                if (add) {
                    mDirtyUserObjects.put(user, 1);
                } else {
                    mDirtyUserObjects.put(user, -1);
                }
                modifyDirtyList(user, true);
            } else {
                if (add) {
                    cnt = cnt.intValue() + 1;
                } else {
                    cnt = cnt.intValue() - 1;
                }
                if (cnt.intValue() == 0) {
                    mDirtyUserObjects.remove(user);
                    modifyDirtyList(user, false);
                } else {
                    mDirtyUserObjects.put(user, cnt);
                    modifyDirtyList(user, true);
                }
            }
        }
    }
    
    /**
     * Receives the operation's changeCount flag, or false when called from userSaved.
     */
    protected abstract void invalidateUsers(Set<MUserObject> users, boolean changeCount);

    public boolean isDirty() {
        return isModified();
    }

    public IUserOperationApprover.Approved isEnabled() {
        return mIsEnabled;
    }

    /**
     * Only READ_WRITE allows changes; READ_ONLY still allows viewing.
     */
    public boolean isModificationAllowed() {
        return IUserOperationApprover.Approved.READ_WRITE.equals(isEnabled());
    }

    public boolean isViewingAllowed() {
        return !IUserOperationApprover.Approved.NONE.equals(isEnabled());
    }

    /**
     * True when at least one object has a non-zero operation count.
     */
    public boolean isModified() {
        if ((getDirtyUsers() == null)) {
            return false;
        }
        if (getDirtyUsers().size() > 0) {
            return true;
        }

        return false;
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * The workbench calls promptToSaveOnClose only when this returns true.
     */
    public boolean isSaveOnCloseNeeded() {
        return isDirty();
    }

    /**
     * A null descriptor or a missing MText gives false.
     */
    private boolean isUserRightsAdmin(IServerDescriptor serverDescriptor) {
    	if (serverDescriptor == null) {
    		return false;
    	}
        MText mtext = serverDescriptor.getMText();
        return mtext == null ? false : mtext.isUserPermissionGranted(UserPermission.USER_RIGHTS_ADMIN);
    }

    /**
     * Both dependency and computed-property updates run immediately with true, and then the
     * operation is recorded without executing it. The instanceof check already excludes null
     * sources.
     */
    public void KeyBasedPropertyAdded(Object changedUser, UserProperty<?> property, Object key, Object newValue) {
        if (changedUser != null && changedUser instanceof MUserObject) {
            AddKeyBasedPropertyOperation operation = new AddKeyBasedPropertyOperation((MUserObject) changedUser, property,
                key, newValue);
            operation.updateDependencies(true);
            operation.updateComputedProperties(true);
            addAction(operation);
        }
    }

    
    /**
     * Recorded without any dependency updates. Note that the constructor takes the new value
     * before the old one.
     */
    public void KeyBasedPropertyChanged(Object changedUser, UserProperty<?> property, Object key, Object oldValue,
        Object newValue) {
        if (changedUser != null && changedUser instanceof MUserObject) {
            addAction(new SetKeyBasedPropertyOperation((MUserObject) changedUser, property, key, newValue, oldValue));
        }
    }

    /**
     * Mirrors KeyBasedPropertyAdded, but passes false to both updates.
     */
    public void KeyBasedPropertyRemoved(Object changedUser, UserProperty<?> property, Object key, Object oldValue) {
        if (changedUser != null && changedUser instanceof MUserObject) {
            RemoveKeyBasedPropertyOperation operation = new RemoveKeyBasedPropertyOperation((MUserObject) changedUser,
                property, key, oldValue);
            operation.updateDependencies(false);
            operation.updateComputedProperties(false);
            addAction(operation);
        }
    }

    /**
     * The expand and collapse actions are created only for tree viewers and stay null otherwise.
     * The refresh and remove actions are always created. The remove action is bound through the
     * handler service, not a menu.
     */
    @Override
    protected void makeActions() {
    	super.makeActions();

    	if (getTreeViewer() != null) {
	        mExpandAllAction = new Action() {
	            @Override
	            public void run() {
	                // Checks the viewer because the action may run after it is gone.
	                if (UserBaseView.this.mViewer != null) {
	                    getTreeViewer().expandAll();
	                }
	            }
	        };
	        mExpandAllAction.setText(Messages.getString("Common.ac_expandall_text"));
	        mExpandAllAction.setToolTipText(Messages.getString("Common.ac_expandall_tooltip"));
	        mExpandAllAction.setImageDescriptor(getImageDescriptor("Common.ac_expandall_icon"));
	
	        mCollapseAllAction = new Action() {
	            @Override
	            public void run() {
	                if (UserBaseView.this.mViewer != null) {
	                    getTreeViewer().collapseAll();
	                }
	            }
	        };
	        mCollapseAllAction.setText(Messages.getString("Common.ac_collapseall_text"));
	        mCollapseAllAction.setToolTipText(Messages.getString("Common.ac_collapseall_tooltip"));
	        mCollapseAllAction.setImageDescriptor(getImageDescriptor("Common.ac_collapseall_icon"));
    	}
    	
    	
    	
        mActionRefreshView = new RefreshAction() {
            @Override
            public void run() {
                // Shows a busy cursor on the current display, so the action has to run on the UI
                // thread.
                BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {

                    public void run() {
                        // Relies on a handler being present; updateUI enables this action only
                        // when mOperationHandler is non-null.
                        UserBaseView.this.mOperationHandler.refresh();
                    }
                });
            }
        };

        mActionRemoveItem = new Action() {
            @Override
            public void run() {
                deleteSelectedUsers();
            }
        };

        mActionRemoveItem.setActionDefinitionId(DELETE_ACTION_ID);

        IHandlerService service = (IHandlerService) getSite().getService(IHandlerService.class);
        ActionHandler actionHandler = new ActionHandler(mActionRemoveItem);
        // The activation is kept so dispose can deactivate it.
        mRemoveItemActivation = service.activateHandler(DELETE_ACTION_ID, actionHandler);
        
        mActionRemoveItem.setEnabled(true);
    }

    /**
     * Duplicates are ignored when adding, so the list holds each object at most once and a removal
     * takes it out completely.
     */
    protected void modifyDirtyList(MUserObject user, boolean add) {
        if (add && !mDirtyUserObjectList.contains(user)) {
            mDirtyUserObjectList.add(user);
        }

        if (!add) {
            mDirtyUserObjectList.remove(user);
        }
    }

    /**
     * The ISaveablePart2 entry point. While the handler is closing, it answers 1 (no) without a
     * dialog.
     */
    public int promptToSaveOnClose() {
        if (!mOperationHandler.isClosing()) {
            return promptToSaveOnClose(true);
        }
        return 1; // no
    }

    /**
     * prompts the user to save their changes before closing the views.
     * 
     * @param cancelEnabled
     *            <code>true</code> if user should be able to cancel the operation
     * @return <code>ISaveablePart2.CANCEL</code> if the save request should be cancelled,
     *         <code>ISaveablePart2.NO</code> if changes should be discarded or <code>ISaveablePart2.YES</code> if
     *         changes should be saved.
     */
    public int promptToSaveOnClose(boolean cancelEnabled) {
        // A null result from either dialog is treated as cancel.
        Boolean result;
        if (cancelEnabled) {
            result = CommonPlugin.questionYesNoCancelMessage(NLS.bind(WorkbenchMessages.Save_Resource, null),
                NLS.bind(WorkbenchMessages.EditorManager_saveChangesQuestion, getTitle()));
        } else {
            result = CommonPlugin.questionYesNoMessage(NLS.bind(WorkbenchMessages.Save_Resource, null),
                NLS.bind(WorkbenchMessages.EditorManager_saveChangesQuestion, getTitle()));
        }
        if (result == null) {
            return 2; // cancel
        }
        if (result) {
            return 0; // yes
        } else {
            // no. check that all changes from other views/editors is saved
            for (MUserObject user : mDirtyUserObjects.keySet()) {
                if (mOperationHandler.isNewObjectReferenced(user)) {
                    CommonPlugin.displayWarningMessage(getViewSite().getShell(), Messages.getString("UserBaseView.Error"),
                        Messages.getString("UserBaseView.S_CANNOT_CLOSE_EXTERNAL_REFS"));
                    return 2; // cancel
                }
            }
            return 1; // no
        }
    }

    /**
     * Recorded through addAction, so it counts +1 when the history reports OPERATION_ADDED.
     */
    public void propertyChanged(Object changedUser, UserProperty<?> property, Object oldValue, Object newValue) {
    	if (changedUser != null && changedUser instanceof MUserObject) {
    		addAction(new SetPropertyOperation((MUserObject) changedUser, property, newValue, oldValue));
    	}
    }

    /**
     * Expanded paths are captured before the input is replaced and re-expanded afterwards. With
     * reloadProperties, the selection is remembered and the input passes through the view site
     * before being set to the server. Without a server, the selection is cleared and the input is
     * left as it was.
     */
    protected void refreshListInternal(boolean countChanged, boolean reloadProperties) {
        if (mViewer != null) {
            TreePath[] expandedPaths = getExpandedVisibleTreePaths();
        	MTextActivationServer mtext = getMTextActivationServer();
        	
        	ISelection selection = null;
        	
        	if (reloadProperties) {
        		selection = mViewer.getSelection();
            	
	        	mViewer.setInput(getViewSite());
        	}
        	
        	if (mtext != null) {
	        	// force reloading of the list
	        	mViewer.setInput(mtext);
        	} else {
        		mViewer.setSelection(null);
        	}
			mViewer.refresh();
			
			if (expandedPaths != null && expandedPaths.length > 0) {
				// restore previously expanded paths
				expandTreePaths(expandedPaths);
			}
			
			if (reloadProperties && mViewer.getControl().isFocusControl()) {
				// set last reloaded selection (otherwise properties are passed
				// on for the old mUser after users have been reloaded)
				// but only if focus is still in the object's table
				mViewer.setSelection(selection);
			}
        }
        
    }

    /**
     * Keeps the undo history and pending edits.
     */
    public void refreshView() {
        refreshView(false);
    }

    /**
     * With clearHistory true, pending edits are discarded without a prompt. The current selection
     * is then fed back to selectionChanged so mSelectedUsers matches the rebuilt viewer.
     */
    public void refreshView(boolean clearHistory) {
        if (clearHistory) {
            clear();
        }

        refreshViewContents();
        
        if (mViewer != null) {
        	selectionChanged(this, mViewer.getSelection());
        }
    }

    /**
     * Called after a server change or update, and on every refreshView.
     */
    protected abstract void refreshViewContents();

    /**
     * clear calls this for new, unsaved objects that are being discarded.
     */
    public abstract void removeFromList(MUserObject user);

    /**
     * only if the source part is a user view.
     * 
     * @see org.eclipse.jface.viewers.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection) {
        // Selections from parts that are not user views leave mSelectedUsers unchanged. Any
        // selection from a user view resets it, and only MUserObject elements of a structured
        // selection are kept.
        if (sourcepart instanceof UserBaseView) {
            mSelectedUsers.clear();
            if (!selection.isEmpty()) {
            	if (selection instanceof IStructuredSelection) {
		            for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
		                Object selected = it.next();
		                if (selected instanceof MUserObject) {
		                    mSelectedUsers.add((MUserObject) selected);
		                }
		            }
            	}
            }
        }
    }
    
    /**
     * The UI is updated only when the value actually changes and makeActions has already run,
     * which mRefreshView being non-null shows.
     */
    protected void setEnabled(IUserOperationApprover.Approved isEnabled) {
        if (mIsEnabled != isEnabled) {
            this.mIsEnabled = isEnabled;
            if (mActionRefreshView != null) {
                updateUI();
            }
        }
    }

    /**
     * Once a saved object has a new key, undo-history operations and dirty objects' properties are
     * rewritten to point at it, so later undo, redo and saves use the new key. Only the undo side
     * of the history is scanned.
     */
    public void updateReferences(MUserObject userObj, Object newKey) {
        // update dependencies in dirty objects and previous undo/redo operations
        IUndoableOperation[] undoHistory = getOperationHistory().getUndoHistory(mUndoContext);

        for (IUndoableOperation undoOperation : undoHistory) {
            if (undoOperation instanceof KeyBasedPropertyOperation) {
                KeyBasedPropertyOperation op = (KeyBasedPropertyOperation) undoOperation;
                if (op.getKey() == userObj.getKey()) {
                    op.setKey(newKey);
                }
            }
        }

        for (MUserObject user : mDirtyUserObjects.keySet()) {
            user.getUserProperties().updateReferences(userObj.getKey(), newKey);
        }
    }
    
    /**
     * False without write approval, for read-only objects, and for a dictionary whose parent key
     * is -1.
     */
    boolean canDeleteObject(MUserObject user) {
    	if (!isModificationAllowed()) {
    		return false;
    	}

        if (user.isReadOnly()) {
            return false;
        } else if (user instanceof MUserDictionary) {
            // cannot delete root dictionary
            if (((MUserDictionary)user).getParentKey() == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Also false when nothing is selected or when any selected tree item has children, so only
     * leaves can be deleted. The viewer's control must be a Tree.
     */
    protected boolean canDeleteSelected() {
    	if (!isModificationAllowed()) {
    		return false;
    	}
    	
        if (mSelectedUsers.size()==0) {
            return false;
        }
        
        Tree tree = (Tree) mViewer.getControl();
        
        for (TreeItem treeItem : tree.getSelection()) {
        	if (treeItem.getItemCount() > 0) {
        		// selection contains items with child items
        		return false;
        	}
        }
        
        for (MUserObject user : mSelectedUsers) {
        	if (!canDeleteObject(user)) {
        		return false;
        	}
        }
        
		return true;
    }

    /**
     * Refresh is enabled only when an operation handler exists.
     */
    @Override
    protected void updateUI() {
        if (mActionRefreshView != null) {
            mActionRefreshView.setEnabled(mOperationHandler != null);
        }

        super.updateUI();
    }

    /**
     * The objects were reloaded, so pending edits and undo history are discarded and the view is
     * rebuilt.
     */
    public void userObjectsRefreshed() {
        refreshView(true);
    }

    /**
     * The saved object leaves both dirty structures directly, while its operations stay in the
     * undo history; a later undo of one of them would restart its count at -1. References are
     * updated even when the object was not dirty.
     */
    public void userSaved(MUserObject userObj, Object newKey) {
        if (mDirtyUserObjects.containsKey(userObj)) {
            mDirtyUserObjects.remove(userObj);
            mDirtyUserObjectList.remove(userObj);
            Set<MUserObject> users = new HashSet<>();
            users.add(userObj);
            invalidateUsers(users, false);
        	firePropertyChange(IEditorPart.PROP_DIRTY);
        }
        
        updateReferences(userObj, newKey);
    }
    
    /**
     * Created on first use and then reused.
     */
    protected Messages getUserMessages() {
    	if (mMessages == null) {
    		mMessages = new Messages();
    	}
    	
    	return mMessages;
    }
    
    /**
     * The key is resolved through Messages.getString, and the resulting text is passed to the
     * Messages instance to build the descriptor.
     */
    protected ImageDescriptor getImageDescriptor(String key) {
		return getUserMessages().getImageDescriptor(Messages.getString(key));
    }
    
	/**
	 * Each property sheet request gets a new MUserPropertySheetPage with this view as the
	 * contributor.
	 */
	@SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter) {
		if (adapter == IPropertySheetPage.class) {
			TabbedPropertySheetPage page= new MUserPropertySheetPage(this, true);
			return page;
		}
		
		if (Shell.class.equals(adapter)) {
			return getViewSite().getShell();
		}
		
		return super.getAdapter(adapter);
	}
	
    /**
     * Drag and drop are refused by default; subclasses override these methods to accept them.
     */
    public boolean canDragTo(MUserObject target, MUserObject source, int location) {
    	return false;
    }
    
    public boolean performDrop(IStructuredSelection selection, Object target) {
    	return false;
    }

    // helper methods to catch mtext communication exceptions while accessing the 
    // mtext user helper

    public <T> T getFromHelper(Function<IMUserHelper, T> callback, T defaultValue) {
        // Returns defaultValue when there is no handler or helper, or when the callback throws
        // MTextCommunicationException; that exception is first passed to the handler. Example:
        // getFromHelper(callback, false) yields false while disconnected. Other exceptions
        // propagate.
        if (mOperationHandler == null) {
            return defaultValue;
        } else {
        	IMUserHelper helper = mOperationHandler.getMUserHelper();
        	if (helper == null) {
        		return defaultValue;
        	} else {
        		try {
        			return callback.apply(helper);
        		} catch (MTextCommunicationException e) {
        			mOperationHandler.handleCommunicationError(e);
        		}
        	}
        }
        
        return defaultValue;
    }

    /**
     * The last filter text seen by the modify listener; comparing against it skips modify events
     * that do not change the text.
     */
    String mSearchStr = "";
    Text mSearchText;

    /**
     * The field is reset before the text, so the modify event fired by setText("") sees no change
     * and does not restart the timer; callers must refresh the list themselves.
     */
    protected void clearFilter()
    {
        mSearchStr = "";
        mSearchText.setText("");
    }

    /**
     * Debounces the filter with a Swing timer. Each text change restarts it, so the list refreshes
     * 500 ms after the last keystroke, and the handler stops the timer so it fires only once.
     * Because the timer runs on the AWT thread, the refresh is handed to the SWT thread through
     * asyncExec, and the tree is then fully expanded to show the matches.
     */
    protected void createSearchText(Composite parent) {
        Label searchLabel = new Label(parent, SWT.NONE);
        searchLabel.setText(Messages.getString("UsersView.Filter"));

        Timer timer = new Timer(1000, null);

        ActionListener taskPerformer = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                timer.stop();
                
                CommonPlugin.asyncExec(new Runnable() {
                    public void run() {
                        refreshListInternal(true, false);

                        if (getTreeViewer() != null) {
                            getTreeViewer().expandAll();
                        }
                    }
                });
            }
        };

        // delay before filter automatically starts to show effect
        timer.setInitialDelay(500);
        timer.addActionListener(taskPerformer);

        mSearchText = new Text(parent, SWT.BORDER | SWT.SEARCH);
        mSearchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mSearchText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                if (!mSearchStr.equals(mSearchText.getText())) {
                    mSearchStr = mSearchText.getText();
                
                    timer.restart();
                }
            }
        });

        mSearchText.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
                switch (e.keyCode) {
                // Clearing the text fires a modify event, so the filter is removed after the usual
                // delay.
                case 27: // escape
                    mSearchText.setText("");
                    break;
                case 13:
                case SWT.ARROW_UP:
                case SWT.ARROW_DOWN:
                    // if up, down or enter is hit, set the selection on the first item, and set focus
                    // then, the user can directly use the arrow up/down keys
                    e.doit = false;
                    CommonPlugin.syncExec(new Runnable() {

                         public void run() {
                             setFocus();
                             
                             if (getItemData(0) != null) {
                                 StructuredSelection structuredSelection = new StructuredSelection(getItemData(0));
                                 mViewer.setSelection(structuredSelection);
                             }
                         }
                     });
                    break;
                default:
                    break;
                }
			}

			public void keyReleased(KeyEvent e) {}
        	
        });
    }

    public int getPriority() {
        return 1;
    }
}
