package de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.swt.widgets.Shell;

/**
 * This class is basic for all actions relative to Embedded Object.
 * 
 */
public abstract class AbstractEmbeddedObjectsAction extends Action
{
	/**
	 * Created lazily by getActionHandler and then reused, so every caller gets the same handler
	 * for this action.
	 */
	private ActionHandler mHandler;

	/**
	 * Listener that is notified when an embedded object action has been executed.
	 */
	public static interface IContentActionListener {
		/** Types of the most common changes of EmbeddedObject data */
		public static enum EmbeddedObjectsChangeType {
			ADD, EDIT, REMOVE, MOVE_UP, MOVE_DOWN
		}

		/**
		 * Called after an action has been executed.
		 * @param od Object-Data
		 * @param changeType Type of change
		 */
		public void actionExecuted(Object od, EmbeddedObjectsChangeType changeType);
	}

	private Shell mShell;
	private IProject mProject;

	/**
	 * Listener
	 */
	protected List<IContentActionListener> mListeners = new ArrayList<IContentActionListener>();
	
	/**
	 * Null until a selection is set; getSelectedObject treats null and an empty array alike.
	 */
	private Object[] mSelectedObjects;

	/**
	 * Returns an action handler for this action, creating it on first use.
	 * @return an action handler for this action
	 */
	public ActionHandler getActionHandler()
	{
		if (mHandler == null) {
			mHandler = new ActionHandler(this);
		}
		return mHandler;
	}

	/**
	 * Returns the shell of this action, or <code>null</code> if it does not have
	 * one.
	 * @return the shell, or <code>null</code>
	 */
	public Shell getShell()
	{
		return mShell;
	}
	
	/**
	 * Adds a listener.
	 * @param l the listener
	 */
	public void addContentActionListener(IContentActionListener l)
	{
		mListeners.add(l);
	}

	/**
	 * Removes a listener.
	 * @param l the listener
	 */
	public void removeContentActionListener(IContentActionListener l)
	{
		mListeners.remove(l);
	}

	/**
	 * Notifies the listeners.
	 */
	protected void notifyActionExecuted(Object designerObject, IContentActionListener.EmbeddedObjectsChangeType changeType)
	{
		if (mListeners != null) {
			// Listeners run in registration order and all get the same object and change type; one
			// that throws stops the rest.
			for (IContentActionListener listener : mListeners) {
				listener.actionExecuted(designerObject, changeType);
			}
		}
	}

	/**
	 * Returns the selected objects
	 * @return objects
	 */
	public Object[] getSelectedObjects()
	{
		return mSelectedObjects;
	}
	
	/**
	 * Sets the selected objects. 
	 * @param des objects
	 */
	public void setSelectedObjects(Object[] des)
	{
		this.mSelectedObjects = des;
	}

	/**
	 * Returns the selected object
	 * @return Object or <code>null</code>
	 */
	public Object getSelectedObject()
	{
		// Only the first element counts, e.g. {a, b} gives a; a null or empty array gives null.
		return mSelectedObjects != null && mSelectedObjects.length > 0 ? mSelectedObjects[0] : null;
	}
	
	/**
	 * Sets the selected object. 
	 * @param o the object
	 */
	public void setSelectedObject(Object o)
	{
		// Replaces any multi-selection with a one-element array; passing null makes
		// getSelectedObject return null.
		this.mSelectedObjects = new Object[] {o};
	}

	/**
	 * Returns the mProject
	 * @return the mProject
	 */
	public IProject getProject()
	{
		return mProject;
	}

	/**
	 * Sets the mProject
	 * @param mProject the mProject
	 */
	public void setProject(IProject mProject)
	{
		this.mProject = mProject;
	}
}
