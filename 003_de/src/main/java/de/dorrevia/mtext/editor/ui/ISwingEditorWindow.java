package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.ui.dialog.DialogFactory;

import java.awt.Container;

/**
 * Package-private, so the Swing-specific operations are reachable only from this package.
 * getDialogFactory is redeclared with an unchanged return type.
 */
interface ISwingEditorWindow extends IEditorWindow
{
	/**
	 * Find a container to attach a form for displaying dialogs.
	 * 
	 * @return The suggested parent container, or <code>null</code> if attaching
	 * at the editor window will do.
	 */
	public Container findParentForm();
	
	/**
	 * Gets the dialog factory of this editor window.
	 * @return the dialog factory.
	 */
	@Override
	DialogFactory getDialogFactory();

	/**
	 * Performs an action on this window, including the necessary pre-checks,
	 * then calls the action itself.
	 * 
	 * @param action the action to be performed.
	 * @param parameter the parameter value for the action, or <code>null</code>
	 */
	void safePerformAction(AbstractUIAction action, Object parameter);

	/**
	 * Returns the action of the given name if present and currently available.
	 * 
	 * @param actionCode the action code name for which the action should be
	 *        loaded.
	 * @return the action for the name requested, <code>null</code> for unknown
	 *         or not available actions.
	 */
	AbstractUIAction getActionFromName(String actionCode);
}
