/*
 * Wraps one editor's operation history and undo context so that changes made in that editor can be
 * run as undoable operations. The constructor reads the context and the history from the editor
 * once. doAction tags an operation with that context and runs it through the history.
 * AbstractAction is an inner class, so each action is bound to an outer instance and marks that
 * instance's editor dirty.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.internal.runtime.LocalizationUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Helper class to provide undoable operations for editors implementing
 * ICommonEditorOperationsExtension
 */
public class CommonEditorUndoRedoOperations
{
	public enum Property
	{
	    name,
	    description,
	    title,
	    icon,
	    image
	}
	
	/**
	 * Shared error status whose severity and code are both IStatus.ERROR, built once when the
	 * class is loaded.
	 */
	protected static final Status ERROR_STATUS = new Status(IStatus.ERROR, "org.eclipse.core.runtime", IStatus.ERROR, LocalizationUtils.safeLocalize("error"), null);
	private ICommonEditorOperationsExtension mEditor;
	private IUndoContext mUndoContext;
	private IOperationHistory mHistory;

	public CommonEditorUndoRedoOperations(ICommonEditorOperationsExtension editor)
	{
		mEditor = editor;
		// The context and history are read only here, so if the editor later returns other objects
		// this helper keeps using the first ones.
		mUndoContext = mEditor.getUndoContext();
		mHistory = mEditor.getOperationHistory();
	}
	
	/**
	 * Return the operation history used by the associated editor
	 */
	public IOperationHistory getHistory()
	{
		return mHistory;
	}

	/**
	 * Return the undo context for the associated editor
	 */
	public IUndoContext getUndoContext()
	{
		return mUndoContext;
	}
	
	protected void markDirty()
	{
	    mEditor.markDirty();
	}
	
    /**
     * Non-static, so subclasses can only be created through an outer instance, and markDirty
     * reaches that instance's editor.
     */
    public abstract class AbstractAction extends AbstractOperation
	{
		public AbstractAction(String aLabel)
		{
	        super(aLabel);
	    }
	    
		protected void markDirty()
		{
		    mEditor.markDirty();
		}
	}

    protected IStatus doAction(IUndoableOperation action)
    {
    	// The context must be added before execute so the operation is listed under this editor's
    	// undo and redo.
    	action.addContext(mUndoContext);
    	IStatus result = Status.CANCEL_STATUS;
    	try
    	{
	        // Runs with no progress monitor and no adaptable; if execute throws, the error is
	        // logged and the initial CANCEL_STATUS is returned.
	        result = mHistory.execute(action, null, null);
        }
        catch (ExecutionException e1)
        {
        	CommonPlugin.logError(getClass(),e1.getLocalizedMessage(), e1);
        }
    	
    	return result;
    }

    /**
     * Return the editor
     */
    public ICommonEditorOperationsExtension getEditor()
    {
    	return mEditor;
    }

}
