/*
 * Builds the context menu of the marking designer's graphical viewer from actions already held in
 * the editor's action registry. It first creates four named GEF groups and then fills them. Undo
 * and redo are always added, while copy, paste, delete and select-in-editor are added only when a
 * workbench part was supplied. A filter submenu comes last, with entries taken from the editor
 * contributor's menu table.
 */
package de.dorrevia.mtext.workbench.markingdesigner.editor;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.actions.CopyAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.SelectElementInEditorAction;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Liefert die Liste der Editor-Aktionen für
 * das Context-Menü. 
 */
public class MarkingDesignerContextMenuProvider extends ContextMenuProvider
{
    private ActionRegistry mActionRegistry;
    private IWorkbenchPart mPart;
    
    public MarkingDesignerContextMenuProvider(IWorkbenchPart part,EditPartViewer viewer, ActionRegistry registry)
    {
        super(viewer);
        mActionRegistry = registry;
        mPart = part;
    }
    
    /** Baut das Context-Menü zusammen.
     * 
     * @see org.eclipse.gef.ContextMenuProvider#buildContextMenu(org.eclipse.jface.action.IMenuManager)
     */
    public void buildContextMenu(IMenuManager menu)
    {
        // The groups must exist before appendToGroup can target them, because JFace rejects an
        // append to an unknown group id.
        menu.add(new Separator("org.eclipse.gef.group.undo"));
        menu.add(new Separator("org.eclipse.gef.group.copy"));
        menu.add(new Separator("org.eclipse.gef.group.edit"));
        menu.add(new Separator("org.eclipse.gef.group.view"));
        
        menu.appendToGroup("org.eclipse.gef.group.undo", getAction(ActionFactory.UNDO.getId()));
        menu.appendToGroup("org.eclipse.gef.group.undo", getAction(ActionFactory.REDO.getId()));
        
        // Without a workbench part the menu holds only undo, redo and the filter submenu.
        if (mPart != null)
        {
	        IAction action = getAction(ActionFactory.COPY.getId());
	        // Refreshes the copy action's state before it is placed in the menu. If the registered
	        // action is not a CopyAction, it is appended unchanged.
	        if (action instanceof CopyAction)
 	        {
 	        	((CopyAction)action).update();
 	        }
	        menu.appendToGroup("org.eclipse.gef.group.copy", action);
	        menu.appendToGroup("org.eclipse.gef.group.copy", getAction(ActionFactory.PASTE.getId()));
	        menu.appendToGroup("org.eclipse.gef.group.copy", getAction(ActionFactory.DELETE.getId()));
	        menu.appendToGroup("org.eclipse.gef.group.edit", getAction(SelectElementInEditorAction.SELECT_ELEMENT.getId()));
        }
        
        MenuManager filterMenu = new MenuManager(Messages.getString("MENU_FILTER"));
        menu.appendToGroup("org.eclipse.gef.group.view", filterMenu);
        // Each entry is an action id, and an empty id stands for a separator, which addMenuItem
        // handles.
        String[] filterActions = EditorContributor.MENUS.get("MENU_FILTER");
        for (int i = 0; i < filterActions.length; i++)
		{
			String actionId = filterActions[i];
			addMenuItem(filterMenu, actionId);
		}
    }
    
    /**
     * Fügt einen neuen Menue-Eintrag hinzu.
     * 
     * @param menu
     * @param actionId
     */
    public void addMenuItem(MenuManager menu, String actionId)
    {
    	// For example, the ids {"a", "", "b"} give item a, a separator, then item b.
    	if (actionId.length()==0)
    	{
    		// Wenn es sich um einen leeren Eintrag handelt, wird ein Separator angelegt
    		//
			menu.add(new Separator());
    	}
    	else
    	{
	        menu.add(getAction(actionId));
    	}
    }
    
    /**
     * Liefert die Actions für die ID.
     * 
     * @param actionID
     * @return die registrierte Action
     */
    public IAction getAction(String actionID)
    {
        // Looks up the action registered under this id in the registry passed to the constructor.
        return mActionRegistry.getAction(actionID);
    }
}
