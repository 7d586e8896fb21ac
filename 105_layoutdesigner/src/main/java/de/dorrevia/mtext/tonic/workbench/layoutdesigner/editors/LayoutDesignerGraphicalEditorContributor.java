/*
 * Builds the layout designer's retarget actions and contributes Arrange and View menus and a tool
 * bar through a shared multipage contributor. The static MENUS table maps menu ids to item ids. In
 * it, an empty id is a separator and an id starting with MENU_ names a nested submenu; the context
 * menu provider reads the same table. buildActions must run first, because the menu and tool bar
 * methods look actions up by id on the common contributor, and menu actions that are missing are
 * only logged. Removing the tool bar also takes out the zoom combo that was added from the first
 * graphical delegate.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions.LayoutDesignerActionFactory;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.AbstractGraphicalEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributorDelegate;
import de.dorrevia.mtext.workbench.common.editor.AbstractSinglePageActionBarContributor;

import java.util.HashMap;

import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Manages the arrange and view menus and the tool bar for the layout designer
 * editor.
 */
public class LayoutDesignerGraphicalEditorContributor extends
		AbstractSinglePageActionBarContributor {

	/**
	 * Menu captions are looked up under the class name, a dot, the menu id and this suffix.
	 */
	static final String CAPTION_SUFFIX = "_CAPTION";
	/**
	 * Any item id starting with this prefix is treated as a submenu key into MENUS, so action ids
	 * must not begin with it.
	 */
	static final String MENU_PREFIX = "MENU_";
	static final String MENU_ALIGN = MENU_PREFIX + "ALIGN";
	static final String MENU_COMBINE = MENU_PREFIX + "COMBINE";
	static final String MENU_VIEW = MENU_PREFIX + "VIEW";
	static final String MENU_ARRANGE = MENU_PREFIX + "ARRANGE";

	/**
	 * A MENU_ id used as an item must have an entry here, or the lookup returns null and reading
	 * items.length fails.
	 */
	static final HashMap<String, String[]> MENUS = new HashMap<String, String[]>();

	static {
		// View menu: zoom in and zoom out, a separator, then the ruler and snap toggles.
		MENUS.put(MENU_VIEW, new String[] { GEFActionConstants.ZOOM_IN,
				GEFActionConstants.ZOOM_OUT, "",
				GEFActionConstants.TOGGLE_RULER_VISIBILITY,
				GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY });
		// MENU_ALIGN is nested here before its own entry is put, which works because MENUS is only
		// read when menus are built.
		MENUS.put(MENU_ARRANGE, new String[] {
				LayoutDesignerActionFactory.BRING_TO_FRONT.getId(),
				LayoutDesignerActionFactory.MOVE_UP.getId(),
				LayoutDesignerActionFactory.MOVE_DOWN.getId(),
				LayoutDesignerActionFactory.SEND_TO_BACK.getId(), "",
				LayoutDesignerActionFactory.DETACH_GUIDELINES.getId(),
				LayoutDesignerActionFactory.ATTACH_TOUCHING_GUIDELINES.getId(),
				LayoutDesignerActionFactory.TOGGLE_REGION_ORDER.getId(), "",
				MENU_ALIGN, "", GEFActionConstants.MATCH_WIDTH,
				GEFActionConstants.MATCH_HEIGHT });
		MENUS.put(MENU_ALIGN, new String[] { GEFActionConstants.ALIGN_LEFT,
				GEFActionConstants.ALIGN_CENTER, GEFActionConstants.ALIGN_RIGHT,
				"", GEFActionConstants.ALIGN_TOP, GEFActionConstants.ALIGN_MIDDLE,
				GEFActionConstants.ALIGN_BOTTOM });
	}

	/**
	 * For example, MENU_VIEW resolves to the message key
	 * "LayoutDesignerGraphicalEditorContributor.MENU_VIEW_CAPTION".
	 */
	static String getMenuLabel(String menuId) {
		return Messages.getString("LayoutDesignerGraphicalEditorContributor."
				+ menuId + CAPTION_SUFFIX);
	}

	/**
	 * Recursive. Empty ids add separators, and MENU_ ids add a labelled submenu that is filled
	 * from MENUS.
	 */
	private void addMenuItem(AbstractMultipageEditorContributor contributor,
			MenuManager menu, String actionId) {
		if (actionId.length() == 0)
			menu.add(new Separator());
		else if (actionId.startsWith(MENU_PREFIX)) {
			String[] items = MENUS.get(actionId);
			MenuManager submenu = new MenuManager(getMenuLabel(actionId));
			menu.add(submenu);
			for (int i = 0; i < items.length; i++)
				addMenuItem(contributor, submenu, items[i]);
			return;
		} else {
			// An id with no registered action is logged and skipped, so the rest of the menu still
			// builds.
			IAction action = contributor.getAction(actionId);
			if (action != null)
				menu.add(action);
			else
				CommonPlugin.logError(getClass(),
						"No action found for " + actionId); //$NON-NLS-1$
		}
	}

	@Override
	public void buildActions(
			AbstractMultipageEditorContributor commonContributor) {
		// The base contributor builds its actions before the layout-specific ones are added.
		super.buildActions(commonContributor);

		IWorkbenchWindow window = commonContributor.getPage().getWorkbenchWindow();
		RetargetAction action;

		// These six actions are bound to the command id that each factory reports.
		createRetargetAction(LayoutDesignerActionFactory.NEW_REGION,
				commonContributor, window);
		createRetargetAction(LayoutDesignerActionFactory.TOGGLE_REGION_ORDER,
				commonContributor, window);
		createRetargetAction(LayoutDesignerActionFactory.BRING_TO_FRONT,
				commonContributor, window);
		createRetargetAction(LayoutDesignerActionFactory.SEND_TO_BACK,
				commonContributor, window);
		createRetargetAction(LayoutDesignerActionFactory.MOVE_DOWN,
				commonContributor, window);
		createRetargetAction(LayoutDesignerActionFactory.MOVE_UP,
				commonContributor, window);

		// The guideline actions repeat the steps of createRetargetAction, but bind to fixed
		// command ids instead of factory.getCommandId().
		action = (RetargetAction) LayoutDesignerActionFactory.DETACH_GUIDELINES
				.create(window);
		commonContributor.addRetargetAction(action);
		commonContributor
				.addActionKey(LayoutDesignerActionFactory.DETACH_GUIDELINES
						.getId());
		registerCommandHandler(
				"de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.detachGuideLines",
				action);
		action = (RetargetAction) LayoutDesignerActionFactory.ATTACH_TOUCHING_GUIDELINES
				.create(window);
		commonContributor.addRetargetAction(action);
		commonContributor
				.addActionKey(LayoutDesignerActionFactory.ATTACH_TOUCHING_GUIDELINES
						.getId());
		registerCommandHandler(
				"de.dorrevia.mtext.tonic.workbench.layoutDesigner.commands.attachTouchingGuidelines",
				action);
	}

	/**
	 * factory.create must return a RetargetAction, or the cast throws. The action is then
	 * registered on the common contributor under the factory id and bound as the command's
	 * handler.
	 */
	private void createRetargetAction(ActionFactory factory,
			AbstractMultipageEditorContributor commonContributor,
			IWorkbenchWindow window) {
		RetargetAction action;
		action = (RetargetAction) factory.create(window);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(factory.getId());
		super.registerCommandHandler(factory.getCommandId(), action);
	}

	/**
	 * Both menus are inserted directly after "edit". Because View goes in second, the final order
	 * is edit, View, Arrange.
	 */
	public void makeMenuContribution(
			AbstractMultipageEditorContributor contributor, IMenuManager manager) {
		// Each top-level menu is created with its caption and its MENUS key as id, then filled
		// through addMenuItem.
		MenuManager routingMenu = addMenu(getMenuLabel(MENU_ARRANGE),
				MENU_ARRANGE);
		for (String id : MENUS.get(MENU_ARRANGE))
			addMenuItem(contributor, routingMenu, id);
		manager.insertAfter("edit", routingMenu);

		MenuManager viewMenu = addMenu(getMenuLabel(MENU_VIEW), MENU_VIEW);
		for (String id : MENUS.get(MENU_VIEW))
			addMenuItem(contributor, viewMenu, id);
		manager.insertAfter("edit", viewMenu);
	}

	/**
	 * Tool bar order: undo, redo, cut, copy, paste | zoom combo, zoom in, zoom out | align left,
	 * center, right | align top, middle, bottom | match width, height | region order toggle.
	 */
	public void makeToolbarContribution(
			AbstractMultipageEditorContributor commonContributor,
			IToolBarManager toolbar) {
		addToolbarAction(toolbar,
				commonContributor.getAction(ActionFactory.UNDO.getId()));
		addToolbarAction(toolbar,
				commonContributor.getAction(ActionFactory.REDO.getId()));
		addToolbarAction(toolbar,
				commonContributor.getAction(ActionFactory.CUT.getId()));
		addToolbarAction(toolbar,
				commonContributor.getAction(ActionFactory.COPY.getId()));
		addToolbarAction(toolbar,
				commonContributor.getAction(ActionFactory.PASTE.getId()));

		addToolbarSeparator(toolbar);

		Iterable<AbstractMultipageEditorContributorDelegate> delegates = commonContributor
				.getDelegates();
		// Only the first graphical delegate supplies the zoom combo. With no such delegate, the
		// combo is left out.
		for (AbstractMultipageEditorContributorDelegate delegate : delegates) {
			if (delegate instanceof AbstractGraphicalEditorContributor) {
				AbstractGraphicalEditorContributor gefContributor = (AbstractGraphicalEditorContributor) delegate;
				toolbar.add(gefContributor.getZoomCombo());
				break;
			}
		}

		addToolbarAction(toolbar,
				commonContributor.getAction(GEFActionConstants.ZOOM_IN));
		addToolbarAction(toolbar,
				commonContributor.getAction(GEFActionConstants.ZOOM_OUT));

		addToolbarSeparator(toolbar);
		addToolbarAction(toolbar,
				commonContributor.getAction(GEFActionConstants.ALIGN_LEFT));
		addToolbarAction(toolbar,
				commonContributor.getAction(GEFActionConstants.ALIGN_CENTER));
		addToolbarAction(toolbar,
				commonContributor.getAction(GEFActionConstants.ALIGN_RIGHT));
		addToolbarSeparator(toolbar);
		addToolbarAction(toolbar,
				commonContributor.getAction(GEFActionConstants.ALIGN_TOP));
		addToolbarAction(toolbar,
				commonContributor.getAction(GEFActionConstants.ALIGN_MIDDLE));
		addToolbarAction(toolbar,
				commonContributor.getAction(GEFActionConstants.ALIGN_BOTTOM));
		addToolbarSeparator(toolbar);
		addToolbarAction(toolbar,
				commonContributor.getAction(GEFActionConstants.MATCH_WIDTH));
		addToolbarAction(toolbar,
				commonContributor.getAction(GEFActionConstants.MATCH_HEIGHT));
		addToolbarSeparator(toolbar);
		addToolbarAction(toolbar,
				commonContributor
						.getAction(LayoutDesignerActionFactory.TOGGLE_REGION_ORDER
								.getId()));
	}

	/**
	 * Only the base class cleanup runs; the Arrange and View menus need nothing extra here.
	 */
	@Override
	public void removeMenuContribution(
			AbstractMultipageEditorContributor commonContributor,
			IMenuManager manager) {
		super.removeMenuContribution(commonContributor, manager);
	}

	@Override
	public void removeToolbarContribution(
			AbstractMultipageEditorContributor commonContributor,
			IToolBarManager manager) {
		// The zoom combo was added directly rather than through addToolbarAction, so it is removed
		// explicitly, found the same way as when it was added.
		super.removeToolbarContribution(commonContributor, manager);
		Iterable<AbstractMultipageEditorContributorDelegate> delegates = commonContributor
				.getDelegates();
		for (AbstractMultipageEditorContributorDelegate delegate : delegates) {
			if (delegate instanceof AbstractGraphicalEditorContributor) {
				AbstractGraphicalEditorContributor gefContributor = (AbstractGraphicalEditorContributor) delegate;
				manager.remove(gefContributor.getZoomCombo());
				break;
			}
		}
	}
}
