/*
 * Builds the layout designer's right-click menu from an action registry. The menu has a new-region
 * entry first, then the standard GEF groups filled with undo, redo, clipboard and delete actions,
 * then the arrange entries from the contributor's shared MENUS table. Item ids that start with the
 * menu prefix become submenus, empty ids become separators, and any other id is looked up in the
 * registry. The registry must be set before buildContextMenu runs.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions.LayoutDesignerActionFactory;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

public class LayoutDesignerGraphicalEditorContextMenuProvider extends
		ContextMenuProvider {

	private ActionRegistry mActionRegistry;

	public LayoutDesignerGraphicalEditorContextMenuProvider(
			EditPartViewer viewer, ActionRegistry actionRegistry) {
		super(viewer);
		setActionRegistry(actionRegistry);
	}

	public void buildContextMenu(IMenuManager menu) {
		// The new-region item is added before the standard group markers exist, so it always sits
		// above them.
		addMenuItem(menu, LayoutDesignerActionFactory.NEW_REGION.getId());
		// appendToGroup needs these group markers, so this call must come before the appends
		// below.
		GEFActionConstants.addStandardActionGroups(menu);

		IAction action;

		action = getActionRegistry().getAction(ActionFactory.UNDO.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_UNDO, action);

		action = getActionRegistry().getAction(ActionFactory.REDO.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_UNDO, action);

		action = getActionRegistry().getAction(ActionFactory.CUT.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_COPY, action);

		action = getActionRegistry().getAction(ActionFactory.COPY.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_COPY, action);

		action = getActionRegistry().getAction(ActionFactory.PASTE.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_COPY, action);

		action = getActionRegistry().getAction(ActionFactory.DELETE.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_COPY, action);

		// Arrange items are appended after all groups. With the current table this gives four
		// stacking actions, the guideline and region-order actions, an Align submenu and the
		// match-size actions, split by separators.
		for (String id : LayoutDesignerGraphicalEditorContributor.MENUS
				.get(LayoutDesignerGraphicalEditorContributor.MENU_ARRANGE))
			addMenuItem(menu, id);
	}

	public ActionRegistry getActionRegistry() {
		return mActionRegistry;
	}

	public void setActionRegistry(ActionRegistry actionRegistry) {
		mActionRegistry = actionRegistry;
	}

	/**
	 * Recursive. For example, MENU_ALIGN becomes a submenu labelled through getMenuLabel, holding
	 * the left, center and right actions, a separator, then the top, middle and bottom actions.
	 */
	private void addMenuItem(IMenuManager menu, String actionId) {
		if (actionId.length() == 0)
			menu.add(new Separator());
		else if (actionId
				.startsWith(LayoutDesignerGraphicalEditorContributor.MENU_PREFIX)) {
			String[] items = LayoutDesignerGraphicalEditorContributor.MENUS
					.get(actionId);
			MenuManager submenu = new MenuManager(
					LayoutDesignerGraphicalEditorContributor
							.getMenuLabel(actionId));
			menu.add(submenu);
			for (int i = 0; i < items.length; i++)
				addMenuItem(submenu, items[i]);
		} else
			menu.add(getActionRegistry().getAction(actionId));
	}
}
