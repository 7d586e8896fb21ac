/*
 * Adds the source page's items to the shared multi-page contributor: a View menu inserted after
 * the Edit menu and a toolbar button, both for the special-characters action taken from the common
 * contributor. Menus are table-driven through MENUS, which maps a menu id to item ids; in an item
 * list an empty id becomes a separator, an id starting with MENU_ becomes a submenu expanded
 * recursively, and any other id names an action. Removing the toolbar contribution clears the
 * whole toolbar manager.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractSinglePageActionBarContributor;

import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;

/**
 *	Contributes the view menu and the toolbar actions of the source editor page.
 */
public class ContentDesignerSourceEditorContributor extends AbstractSinglePageActionBarContributor 
{
	static final String CAPTION_SUFFIX = "_CAPTION";
	static final String MENU_PREFIX = "MENU_";
	static final String MENU_VIEW = MENU_PREFIX + "VIEW";
	/**
	 * Holds exactly one entry, the View menu with the special-characters action id.
	 */
	static final HashMap<String, String[]> MENUS;
	
	static 
	{
		MENUS = new HashMap<String, String[]>();
		MENUS.put(MENU_VIEW, new String[] { "de.kwoft.mtext.tonic.workbench.contentdesigner.showSpecialCharacters" });
	}
	
	static String getMenuLabel(String id)
	{
		// Labels use message keys with the graphical contributor's prefix: for "MENU_VIEW" the key
		// is "ContentDesignerGraphicalEditorContributor.MENU_VIEW_CAPTION".
		return Messages.getString("ContentDesignerGraphicalEditorContributor." + id + CAPTION_SUFFIX);
	}
	
	private void addMenuItem(AbstractMultipageEditorContributor contributor, MenuManager menu, String id)
	{
		if (id.length() == 0) 
			menu.add(new Separator());
		else if (id.startsWith(MENU_PREFIX))
		{
			// A submenu id is looked up in MENUS and its items are added recursively into a new
			// MenuManager nested in the current menu.
			String[] items = MENUS.get(id);
			MenuManager menuManager = new MenuManager(getMenuLabel(id));
			menu.add(menuManager);
			for (int i = 0; i < items.length; i++)
				addMenuItem(contributor, menuManager, items[i]);
		}
		else
		{
			// An id with no action in the common contributor is logged as an error and left out of
			// the menu.
			IAction action = contributor.getAction(id);
			if (action != null)
				menu.add(action);
			else
				CommonPlugin.logError(getClass(), "No action found for " + id);
		}
	}

	@Override
	public void removeMenuContribution(AbstractMultipageEditorContributor commonContributor,
			IMenuManager manager)
	{
		super.removeMenuContribution(commonContributor, manager);
	}

	public void makeMenuContribution(AbstractMultipageEditorContributor contributor,
			IMenuManager manager)
	{
		// The menu is created through the superclass with its label and id, filled from the table,
		// and then placed after the Edit menu.
		MenuManager arrangeMenu = addMenu(getMenuLabel(MENU_VIEW), MENU_VIEW); 
		String[] items = MENUS.get(MENU_VIEW);
		for (int i = 0; i < items.length; i++)
			addMenuItem(contributor, arrangeMenu, items[i]);

		manager.insertAfter(IWorkbenchActionConstants.M_EDIT, arrangeMenu);
	}

	
	@Override
	public void makeToolbarContribution(AbstractMultipageEditorContributor commonContributor,
			IToolBarManager manager)
	{
		// Inherited toolbar items come first, then a separator, then the shared special-characters
		// action.
		super.makeToolbarContribution(commonContributor, manager);
		addToolbarSeparator(manager);
		
		addToolbarAction(manager, commonContributor.getAction("de.kwoft.mtext.tonic.workbench.contentdesigner.showSpecialCharacters"));
	}

	@Override
	public void removeToolbarContribution(
			AbstractMultipageEditorContributor commonContributor,
			IToolBarManager manager)
	{
		super.removeToolbarContribution(commonContributor,manager);
		// After the inherited removal, every remaining item of the toolbar manager is removed as
		// well.
		manager.removeAll();
	}
}
