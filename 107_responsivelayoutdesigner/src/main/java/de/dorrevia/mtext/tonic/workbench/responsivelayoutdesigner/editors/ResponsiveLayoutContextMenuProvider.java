package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Model based context menu provider for the graphical viewer, provides available actions
 * as context menu entries.
 */
public class ResponsiveLayoutContextMenuProvider extends ContextMenuProvider
{
	/**
	 * The registry for menu actions to be processed when opening the context menu.
	 * @see #setActionRegistry(ActionRegistry)
	 */
	private ActionRegistry mActionRegistry;
	
	/**
	 * Create instance by passing the viewer to be used.
	 * @param viewer	the viewer using the context menu to be associated to the viewer's control
	 * @param actionRegistry	the registry providing the menu actions
	 */
	public ResponsiveLayoutContextMenuProvider(EditPartViewer viewer, ActionRegistry actionRegistry)
	{
		super(viewer);
		mActionRegistry = actionRegistry;
	}

	/**
	 * Builds the context menu with the undo, redo and delete actions of the action registry.
	 * @see ContextMenuProvider#buildContextMenu(IMenuManager)
	 */
	public void buildContextMenu(IMenuManager menu)
	{
		// The standard groups must exist before appendToGroup, which looks actions up by group id.
		GEFActionConstants.addStandardActionGroups(menu);
		IAction action;

		// Undo and redo share the undo group, and the order of appending puts undo above redo.
		action = mActionRegistry.getAction(ActionFactory.UNDO.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_UNDO, action);

		action = mActionRegistry.getAction(ActionFactory.REDO.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_UNDO, action);

		action = mActionRegistry.getAction(ActionFactory.DELETE.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
	}

	/**
	 * Sets the registry providing the menu actions.
	 * @param actionRegistry	the action registry
	 */
	public void setActionRegistry(ActionRegistry actionRegistry)
	{
		// The new registry is used the next time the menu is built; the one given to the
		// constructor is replaced.
		mActionRegistry = actionRegistry;
	}
}
