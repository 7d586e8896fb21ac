/*
 * Contributes the forms designer's menus and toolbar items to a shared multipage editor
 * contributor. buildActions creates retarget actions from FormsActionsFactory, registers each one
 * with the common contributor under its id and binds it to a command handler. The menu and toolbar
 * methods later look those actions up by id, so buildActions must run first. Menu layouts come
 * from the static MENUS table, in which an empty string stands for a separator, an id starting
 * with "MENU_" opens a nested submenu, and any other string is an action id. The remove methods
 * take back what was put into the shared edit menu and the zoom combo from the toolbar.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.workbench.common.editor.AbstractGraphicalEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributorDelegate;
import de.dorrevia.mtext.workbench.common.editor.AbstractSinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.actions.FormsActionsFactory;

import java.util.HashMap;

import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * This class adds the arrange and view menus and the "Shape Alignment", "Equalize Size" and "OrderAction" buttons.
 * 
 */
public class FormsDesignerGraphicalEditorContributor extends AbstractSinglePageActionBarContributor implements
    SinglePageActionBarContributor
{
	/**
	 * This suffix is appended to a menu id to form its caption message key.
	 */
	final static String CAPTION_SUFFIX = "_CAPTION";
	/**
	 * An item id with this prefix is treated as a key into MENUS and becomes a submenu rather than
	 * an action.
	 */
	final static String MENU_PREFIX = "MENU_";

	final static String MENU_ALIGN = "MENU_ALIGN";
	final static String MENU_COMBINE = "MENU_COMBINE";
	final static String MENU_VIEW = "MENU_VIEW";
	final static String MENU_ARRANGE = "MENU_ARRANGE";

	/**
	 * Static and shared by all instances, the table is filled once by the static block below; each
	 * array lists a menu's items in display order.
	 */
	final static HashMap<String, String[]> MENUS = new HashMap<String, String[]>();
	static
	{
		// The empty string after zoom out becomes a separator between the zoom actions and the
		// toggles.
		String[] view =
			{
			    "org.eclipse.gef.zoom_in", "org.eclipse.gef.zoom_out", "", "ToggleBackgroundAction",
			    "org.eclipse.gef.toggle_ruler_visibility", "org.eclipse.gef.toggle_snapto_geometry",
			    "ToggleShowAllConditionalAction"
			};
		MENUS.put(MENU_VIEW, view);
		// MENU_COMBINE and MENU_ALIGN inside this array expand into nested submenus under Arrange,
		// and the empty strings become separators.
		String[] arrange =
			{
			    FormsActionsFactory.GROUP.getId(), FormsActionsFactory.UNGROUP.getId(),
			    FormsActionsFactory.DETACH_GUIDELINES.getId(), FormsActionsFactory.ATTACH_TOUCHING_GUIDELINES.getId(),
			    MENU_COMBINE, "", FormsActionsFactory.BRING_TO_FRONT.getId(),
			    FormsActionsFactory.SEND_TO_BACK.getId(), "", MENU_ALIGN, "", "org.eclipse.gef.match.width",
			    "org.eclipse.gef.match.height"
			};

		MENUS.put(MENU_ARRANGE, arrange);
		// The Align submenu has 9 items: four horizontal actions, a separator, then four vertical
		// actions.
		String[] align =
			{
			    "org.eclipse.gef.align_left", "org.eclipse.gef.align_center", "org.eclipse.gef.align_right",
			    "de.dorrevia.mtext.workbench.forms.arrange_equally_horizontal", "", "org.eclipse.gef.align_top",
			    "org.eclipse.gef.align_middle", "org.eclipse.gef.align_bottom",
			    "de.dorrevia.mtext.workbenchc.forms.arrange_equally_vertical"
			};
		MENUS.put(MENU_ALIGN, align);
		String[] combine =
			{
			    FormsActionsFactory.COMBINE_TEXT_FIELDS_WITH_SPACES.getId(),
			    FormsActionsFactory.COMBINE_TEXT_FIELDS.getId()
			};
		MENUS.put(MENU_COMBINE, combine);


	}

	/**
	 * For "MENU_ALIGN" the lookup key is "FormsDesignerEditorContributor.MENU_ALIGN_CAPTION",
	 * resolved through Messages.
	 */
	static String getMenuLabel(String menuId)
	{
		return Messages.getString("FormsDesignerEditorContributor." + menuId + CAPTION_SUFFIX);
	}


	/**
	 * Works recursively: an empty id adds a separator, a "MENU_" id adds a submenu and fills it
	 * from MENUS, and anything else adds the registered action. A "MENU_" id must be a key in
	 * MENUS, because its array is iterated directly. For example, the MENU_ALIGN entry in Arrange
	 * produces a submenu with 8 actions split by one separator.
	 */
	private void addMenuItem(AbstractMultipageEditorContributor contributor, MenuManager menu, String actionId)
	{
		if (actionId.length() == 0)
		{
			menu.add(new Separator());
		}
		else if (actionId.startsWith(MENU_PREFIX))
		{
			String[] items = MENUS.get(actionId);
			MenuManager submenu = new MenuManager(getMenuLabel(actionId));
			menu.add(submenu);
			for (int i = 0; i < items.length; i++)
			{
				addMenuItem(contributor, submenu, items[i]);
			}
		}
		else
		{
			// The action is fetched from the common contributor by id, so it must have been
			// registered, as buildActions does for the forms actions.
			menu.add(contributor.getAction(actionId));
		}
	}

	@Override
	public void buildActions(AbstractMultipageEditorContributor commonContributor)
	{
		// The superclass's actions are built first, and then 11 forms actions follow the same
		// three steps.
		super.buildActions(commonContributor);

		IWorkbenchWindow workbenchWindow = commonContributor.getPage().getWorkbenchWindow();

		// For each action, the retarget action is created for the workbench window and registered
		// with the shared contributor. Its id is recorded as an action key, and a command id is
		// bound to it so the command reaches the action. The cast assumes the factory creates a
		// RetargetAction.
		RetargetAction action = (RetargetAction) FormsActionsFactory.PAGE_UP.create(workbenchWindow);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(FormsActionsFactory.PAGE_UP.getId());
		this.registerCommandHandler("de.dorrevia.mtext.workbench.forms.pageUp", action);

		action = (RetargetAction) FormsActionsFactory.PAGE_DOWN.create(workbenchWindow);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(FormsActionsFactory.PAGE_DOWN.getId());
		this.registerCommandHandler("de.dorrevia.mtext.workbench.forms.pageDown", action);

		// Group
		action = (RetargetAction) FormsActionsFactory.GROUP.create(workbenchWindow);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(FormsActionsFactory.GROUP.getId());
		this.registerCommandHandler("de.dorrevia.mtext.workbench.forms.group", action);

		// Ungroup
		action = (RetargetAction) FormsActionsFactory.UNGROUP.create(workbenchWindow);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(FormsActionsFactory.UNGROUP.getId());
		this.registerCommandHandler("de.dorrevia.mtext.workbench.forms.ungroup", action);

		// Bring to Front
		action = (RetargetAction) FormsActionsFactory.BRING_TO_FRONT.create(workbenchWindow);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(FormsActionsFactory.BRING_TO_FRONT.getId());
		this.registerCommandHandler("de.dorrevia.mtext.workbench.forms.bringToFront", action);

		// Send to Back
		action = (RetargetAction) FormsActionsFactory.SEND_TO_BACK.create(workbenchWindow);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(FormsActionsFactory.SEND_TO_BACK.getId());
		this.registerCommandHandler("de.dorrevia.mtext.workbench.forms.sendToBack", action);

		// Detach Guidelines
		action = (RetargetAction) FormsActionsFactory.DETACH_GUIDELINES.create(workbenchWindow);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(FormsActionsFactory.DETACH_GUIDELINES.getId());
		this.registerCommandHandler("de.dorrevia.mtext.workbench.forms.detachGuideLines", action);

		// Attach Guidelines
		action = (RetargetAction) FormsActionsFactory.ATTACH_TOUCHING_GUIDELINES.create(workbenchWindow);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(FormsActionsFactory.ATTACH_TOUCHING_GUIDELINES.getId());
		this.registerCommandHandler("de.dorrevia.mtext.workbench.forms.attachTouchingGuidelines", action);

		// Combine Text Fields
		action = (RetargetAction) FormsActionsFactory.COMBINE_TEXT_FIELDS.create(workbenchWindow);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(FormsActionsFactory.COMBINE_TEXT_FIELDS.getId());
		this.registerCommandHandler("de.dorrevia.mtext.workbench.forms.combineTextFields", action);

		// Combine Text Fields With Spaces
		action = (RetargetAction) FormsActionsFactory.COMBINE_TEXT_FIELDS_WITH_SPACES.create(workbenchWindow);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(FormsActionsFactory.COMBINE_TEXT_FIELDS_WITH_SPACES.getId());
		this.registerCommandHandler("de.dorrevia.mtext.workbench.forms.combineTextFieldsWithSpaces", action);

		// Duplicate
		action = (RetargetAction) FormsActionsFactory.DUPLICATE.create(workbenchWindow);
		commonContributor.addRetargetAction(action);
		commonContributor.addActionKey(FormsActionsFactory.DUPLICATE.getId());
		this.registerCommandHandler("de.dorrevia.mtext.workbench.forms.duplicate", action);
	}

	/**
	 * Builds the Arrange menu from MENUS and adds Duplicate and guideline management to the shared
	 * edit menu. Arrange and then View are both inserted directly after "edit", so the final order
	 * is edit, View, Arrange. The method expects the main menu to contain an "edit" menu.
	 */
	public void makeMenuContribution(AbstractMultipageEditorContributor contributor, IMenuManager manager)
	{
		// menu top level for arrange.
		MenuManager arrangeMenu = this.addMenu(getMenuLabel(MENU_ARRANGE), MENU_ARRANGE);

		String[] items = MENUS.get(MENU_ARRANGE);
		for (int i = 0; i < items.length; i++)
		{
			addMenuItem(contributor, arrangeMenu, items[i]);
		}
		// Duplicate is put in the edit menu after the PASTE
		IMenuManager editMenu = (IMenuManager) manager.find("edit");

		IContributionItem duplicate = editMenu.find(FormsActionsFactory.DUPLICATE.getId());
		// Duplicate is inserted after Paste only when it is not already present, so a repeated
		// contribution does not add it twice.
		if (duplicate == null)
		{
			editMenu.insertAfter(ActionFactory.PASTE.getId(), contributor
			    .getAction(FormsActionsFactory.DUPLICATE.getId()));
		}
		// Guidelines are added to the end of edit menu
		editMenu.add(contributor.getAction("ManageGuidelinesAction"));

		manager.insertAfter("edit", arrangeMenu);

		MenuManager viewMenu = this.addMenu(getMenuLabel(MENU_VIEW), MENU_VIEW);
		// view menu, after "edit"
		items = MENUS.get(MENU_VIEW);
		for (int i = 0; i < items.length; i++)
		{
			addMenuItem(contributor, viewMenu, items[i]);
		}
		// Because this insertion also goes directly after "edit", View ends up ahead of the
		// Arrange menu inserted earlier.
		manager.insertAfter("edit", viewMenu);
	}

	/**
	 * Adds toolbar groups in a fixed order, separated by separators: edit commands, page
	 * navigation, zoom, horizontal and vertical alignment, size matching, grouping and stacking
	 * order. All of them are looked up by id in the common contributor.
	 */
	public void makeToolbarContribution(AbstractMultipageEditorContributor commonContributor, IToolBarManager toolbar)
	{
		// Standard Forms Contribution

		this.addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.UNDO.getId()));
		this.addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.REDO.getId()));
		this.addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.CUT.getId()));
		this.addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.COPY.getId()));
		this.addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.PASTE.getId()));

		this.addToolbarSeparator(toolbar);

		this.addToolbarAction(toolbar, commonContributor.getAction(FormsActionsFactory.PAGE_UP.getId()));
		this.addToolbarAction(toolbar, commonContributor.getAction(FormsActionsFactory.PAGE_DOWN.getId()));

		this.addToolbarSeparator(toolbar);

		// Only the first delegate that is an AbstractGraphicalEditorContributor supplies the zoom
		// combo; the loop stops there, so at most one combo is added.
		Iterable<AbstractMultipageEditorContributorDelegate> delegates = commonContributor.getDelegates();
		for (AbstractMultipageEditorContributorDelegate delegate : delegates)
		{
			if (delegate instanceof AbstractGraphicalEditorContributor)
			{
				AbstractGraphicalEditorContributor gefContributor = (AbstractGraphicalEditorContributor) delegate;
				toolbar.add(gefContributor.getZoomCombo());
				break;
			}
		}
		this.addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.ZOOM_IN));
		this.addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.ZOOM_OUT));

		this.addToolbarSeparator(toolbar);

		this.addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.ALIGN_LEFT));
		this.addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.ALIGN_CENTER));
		this.addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.ALIGN_RIGHT));

		this.addToolbarSeparator(toolbar);

		this.addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.ALIGN_TOP));
		this.addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.ALIGN_MIDDLE));
		this.addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.ALIGN_BOTTOM));

		this.addToolbarSeparator(toolbar);

		this.addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.MATCH_WIDTH));
		this.addToolbarAction(toolbar, commonContributor.getAction(GEFActionConstants.MATCH_HEIGHT));

		this.addToolbarSeparator(toolbar);

		this.addToolbarAction(toolbar, commonContributor.getAction(FormsActionsFactory.GROUP.getId()));
		this.addToolbarAction(toolbar, commonContributor.getAction(FormsActionsFactory.UNGROUP.getId()));

		this.addToolbarSeparator(toolbar);

		this.addToolbarAction(toolbar, commonContributor.getAction(FormsActionsFactory.BRING_TO_FRONT.getId()));
		this.addToolbarAction(toolbar, commonContributor.getAction(FormsActionsFactory.SEND_TO_BACK.getId()));
	}

	@Override
	public void removeMenuContribution(AbstractMultipageEditorContributor commonContributor, IMenuManager manager)
	{
		// After the superclass cleanup, the two items this class put into the shared edit menu are
		// removed by id, so they do not stay behind for other pages.
		super.removeMenuContribution(commonContributor, manager);
		IMenuManager editMenu = (IMenuManager) manager.find("edit");
		editMenu.remove("ManageGuidelinesAction");
		editMenu.remove(FormsActionsFactory.DUPLICATE.getId());
	}

	@Override
	public void removeToolbarContribution(AbstractMultipageEditorContributor commonContributor, IToolBarManager manager)
	{
		// After the superclass cleanup, the zoom combo of the first graphical delegate, the same
		// delegate that makeToolbarContribution used, is removed from the toolbar.
		super.removeToolbarContribution(commonContributor, manager);

		Iterable<AbstractMultipageEditorContributorDelegate> delegates = commonContributor.getDelegates();
		for (AbstractMultipageEditorContributorDelegate delegate : delegates)
		{
			if (delegate instanceof AbstractGraphicalEditorContributor)
			{
				AbstractGraphicalEditorContributor gefContributor = (AbstractGraphicalEditorContributor) delegate;
				manager.remove(gefContributor.getZoomCombo());
				break;
			}
		}
	}
}
