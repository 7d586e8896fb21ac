package de.dorrevia.mtext.workbench.templatedesigner.editor;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;

/**
 * Additional operations on the common mtext editor functionality needed
 * for the undo / redo operations
 */
public interface ICommonEditorOperationsExtension
{
	/**
	 * Return the undo context
	 */
	public IUndoContext getUndoContext();

	/**
	 * Returns the operation history
	 */
	public IOperationHistory getOperationHistory();
	
	/**
	 * Set the dirty state for the editor
	 */
	public void markDirty();
	
    /**
     * Set the dirty state for the editor
     */
    public void markDirty(IFile dataBindingFile);

    /**
     * Disable the undo management of the editor
     */
    public void disableUndoManagement();

    /**
     * Enable the undo management of the editor
     */
    public void enableUndoManagement();
}
