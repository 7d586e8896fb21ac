package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Base class of the data view actions that provides access to the associated data view provider and the client's action listener.<br/><br/>
 * 
 * See {@link Action}. 
 */
public class AbstractDataViewAction extends Action {
	
	/**
	 * Created on first call to getActionHandler and then reused, so every caller gets the same
	 * handler for this action.
	 */
	private ActionHandler mHandler;
	private DataViewActionListener mActionListener;

	/**
	 * The data view provider the action works on.
	 */
	protected DataViewProvider mDataViewProvider;
	
	/**
	 * Both constructors only forward to Action. The provider and the listener start as null and
	 * are set through their setters.
	 */
	public AbstractDataViewAction(String text, ImageDescriptor imageDescriptor) {
		super(text, imageDescriptor);
	}
	
	public AbstractDataViewAction(String text, int style) {
		super(text, style);
	}
	
	/**
	 * Returns the client's action listener whose callback method is executed with the completion of the action.
	 * @return client's action listener.
	 */
	public DataViewActionListener getActionListener() {
		return mActionListener;
	}
	
	/**
	 * Sets the client's action listener whose callback method is executed with the completion of the action.
	 * @param actionListener client's action listener to be set.
	 */
	public void setActionListener(DataViewActionListener actionListener) {
		mActionListener = actionListener;
	}
	
	/**
	 * Calls the client's listener once. Does nothing when no listener is set, so callers need no
	 * null check.
	 */
	protected void fireActionExecuted() {
		if (mActionListener != null) {
			mActionListener.actionExecuted();
		}
	}
	
	/**
	 * Returns the associated data view provider.
	 * @return associated provider.
	 */
	public DataViewProvider getDataViewProvider() {
		return mDataViewProvider;
	}
	
	/**
	 * Sets the associated data view provider.
	 * @param dataViewProvider associated data view provider to be set.
	 */
	public void setDataViewProvider(DataViewProvider dataViewProvider) {
		mDataViewProvider = dataViewProvider;
	}
	
	/**
	 * Returns the handler wrapping this action, creating it on first use.
	 * @return handler of this action.
	 */
	public ActionHandler getActionHandler() {
		// Lazy creation keeps a single handler per action, even when it is requested repeatedly.
		if (mHandler == null) {
			mHandler = new ActionHandler(this);
		}
		return mHandler;
	}
	
	/**
	 * Provides a callback method that is executed when an action of the data view has been executed.
	 */
	public interface DataViewActionListener {
		/**
		 * Executed when an action of the data view has been executed.
		 */
		public void actionExecuted();
	}

}
