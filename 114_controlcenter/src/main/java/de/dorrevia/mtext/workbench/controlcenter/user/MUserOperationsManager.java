package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.ui.PlatformUI;

/**
 *
 * Listener from {@link ControlCenterPlugin} to handle activating a connection 
 */
public class MUserOperationsManager implements IActiveServerDescriptorListener
{
	/**
	 * The user operation handling for the current active {@link IServerDescriptor}
	 */
	private MUserOperationHandler mUserOperationHandler;

	/**
	 * Always allows the descriptor change
	 */
    public boolean allowDescriptorChange(IServerDescriptor activeServerDescriptor, boolean isDeactivation)
    {
    	return true;
    }

	/**
	 * Map of handlers registered for the {@link IServerDescriptor}s. They can
     * be registered the first time a connection is activated.
	 */
    private HashMap<IServerDescriptor, MUserOperationHandler> mUserOperationHandlerMap = new HashMap<IServerDescriptor, MUserOperationHandler>();
    
    public HashMap<IServerDescriptor, MUserOperationHandler> getUserOperationHandlerMap()
    {
    	return mUserOperationHandlerMap;
    }
    
    public Iterator<MUserOperationHandler> getUserOperationHandlers()
    {
    	return mUserOperationHandlerMap.values().iterator();
    }

    /**
     * Listener, sorted by priority
     */
    private List<IUserChangeListener> mUserChangeListenerList =
    		new ArrayList<IUserChangeListener>();

    /**
     * Approvers, in registration order
     */
    private List<IUserOperationApprover> mUserApproverList = 
    		new ArrayList<IUserOperationApprover>();

    /**
     * New connection activated. Register for listener and approver
     */
    public void activeDescriptorChanged(IServerDescriptor activeServerDescriptor)
    {
    	// Only the active connection's handler may approve operations on the workbench-wide
    	// history, so the previous one is detached first.
    	if (mUserOperationHandler != null)
    		getOperationHistory().removeOperationApprover(mUserOperationHandler);
    	
    	// Each descriptor gets one handler, created on first activation and reused afterwards with
    	// its state.
    	if (activeServerDescriptor != null && !mUserOperationHandlerMap.containsKey(activeServerDescriptor))
    	{
    		mUserOperationHandlerMap.put(activeServerDescriptor, new MUserOperationHandler(activeServerDescriptor));
    	}
    	
    	// With a null descriptor the previous handler stays current but is no longer an approver.
    	if( activeServerDescriptor != null ) {
    	    mUserOperationHandler = mUserOperationHandlerMap.get(activeServerDescriptor);
    	    
    	    //register the global approver and listener
    	    mUserOperationHandler.setUserApproverList(mUserApproverList);
    	    // The shared approver and listener lists are handed to the handler on every
    	    // activation.
    	    mUserOperationHandler.setUserChangeListenerList(mUserChangeListenerList);
    	    
    	    //register the handler as operation approver
    	    getOperationHistory().addOperationApprover(mUserOperationHandler);
    	}
    }

    /**
     * Approver and listener handling on disconnection 
     */
    public void activeDescriptorUpdated(IServerDescriptor activeServerDescriptor)
    {
    	// The descriptor must have been activated before, because its handler is looked up without
    	// a null check.
    	if (activeServerDescriptor.getState() == IServerDescriptor.ServerState.DISCONNECTED)
    	{
    		mUserOperationHandlerMap.get(activeServerDescriptor).disconnect();
    	}
    	else
    	{
    		// Every state other than DISCONNECTED clears the handler instead of disconnecting it.
    		mUserOperationHandlerMap.get(activeServerDescriptor).clear();
    	}
    }
    
    public MUserOperationHandler getCurrentMUserOperationHandler()
    {
    	return mUserOperationHandler;
    }

    public IOperationHistory getOperationHistory()
    {
    	// Requires a running workbench.
    	return PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
    }
    
    /**
     * Adds the approver to the handler of the current active connection, new
     * approvers are registered on change of the active connection.
     * The approver is added on top of the stack.
     */
    public void registerUserOperationApprover(IUserOperationApprover userOperationApprover)
    {
    	// Appended at the end; duplicates are not checked.
    	mUserApproverList.add(userOperationApprover);
    }
    
    /**
     * Adds the listener to the handler of the current active connection, new
     * listener are registered on change of the active connection.
     *  
     * The listeners are sorted by priority and the listener will be
     * added at the appropriate position in the list of listeners.
     */
    public void registerUserChangeListener(IUserChangeListener userChangeListener)
    {
        // The new listener goes after all listeners with equal or lower priority, which keeps the
        // list ascending and equal priorities in registration order. Example: priorities 1,3,3,5
        // plus a new 3 gives index 3, so the list becomes 1,3,3,3,5.
        int idx = 0;
        for( IUserChangeListener element : mUserChangeListenerList ) {
            if( userChangeListener.getPriority() < element.getPriority() )
                break;
            idx++;
        }
        
        mUserChangeListenerList.add(idx, userChangeListener);
    }
    
    public void unregisterUserChangeListener(IUserChangeListener userChangeListener)
    {
    	// Removes only the first equal entry.
    	mUserChangeListenerList.remove(userChangeListener);
    }
    
    public void unregisterUserOperationApprover(IUserOperationApprover userOperationApprover)
    {
    	mUserApproverList.remove(userOperationApprover);
    }
}
