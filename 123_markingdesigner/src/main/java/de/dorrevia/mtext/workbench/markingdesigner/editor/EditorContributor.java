/*
 * Contributes the marking designer's toolbar and View menu to the workbench and points shared
 * retarget actions at the active marking designer editor. The constructor registers a
 * translatable-values delegate and a graphical delegate; buildActions creates retarget actions for
 * the filter, page and document-selection actions and registers their ids. Each time the active
 * editor changes, setActiveEditor rebuilds the toolbar, links the document action's drop-down and
 * the page orientation item to the new editor, then lets the base class and activateEditorActions
 * rewire actions before refreshing toolbar and menus. The View menu is built from the MENUS table,
 * where ids with the MENU_ prefix expand into submenus.
 */
package de.dorrevia.mtext.workbench.markingdesigner.editor;

import de.dorrevia.mtext.workbench.common.editor.AbstractGraphicalEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributorDelegate;
import de.dorrevia.mtext.workbench.common.editor.TranslatableValuesEditorContributor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.actions.NextPageAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.PageOrientationItem;
import de.dorrevia.mtext.workbench.markingdesigner.actions.PrevPageAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.SelectDocumentAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.ShowImagesAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.ShowMarkingsAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.ShowModificationsAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.ShowOnlyActiveMarkingsAction;
import de.dorrevia.mtext.workbench.markingdesigner.actions.ShowOnlyActiveModificationsAction;

import java.util.HashMap;

import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

public class EditorContributor extends AbstractMultipageEditorContributor {

    /**
     * Created in buildActions and kept so setActiveEditor can hand it the editor's menu creator;
     * released in dispose.
     */
    private RetargetAction    mSelectDocumentAction;
    /**
     * Recreated on every toolbar rebuild and disposed by removeFromToolBar or dispose; null while
     * no editor is active.
     */
    private PageOrientationItem mPageOrientationItem;
    
    /**
     * Ids starting with this prefix name a submenu entry in MENUS rather than an action.
     */
    static final String MENU_PREFIX = "MENU_";
    static final String MENU_VIEW = "MENU_VIEW";
    static final String MENU_FILTER = "MENU_FILTER";

    /**
     * Menu layout: each key maps to its entries in display order, where an empty string is a
     * separator and a MENU_ id is a nested submenu. For example, the View menu opens with the
     * MENU_FILTER submenu holding the five show actions with a separator after the third, then a
     * separator, zoom in, zoom out, another separator, and the ruler and snap toggles.
     */
    static final HashMap<String, String[]> MENUS;

    static {
        MENUS = new HashMap<String, String[]>();
        MENUS.put(MENU_VIEW, new String[] { MENU_FILTER, "", GEFActionConstants.ZOOM_IN, GEFActionConstants.ZOOM_OUT, "",
            GEFActionConstants.TOGGLE_RULER_VISIBILITY, GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY });
        MENUS.put(MENU_FILTER, new String[] { ShowImagesAction.SHOW_IMAGES.getId(),
            ShowModificationsAction.SHOW_MODIFICATIONS.getId(),
            ShowMarkingsAction.SHOW_MARKINGS.getId(),
            "", 
            ShowOnlyActiveMarkingsAction.SHOW_ACTIVE_MARKINGS.getId(),
            ShowOnlyActiveModificationsAction.SHOW_ACTIVE_MODIFICATIONS.getId()});
    }

    public EditorContributor()
    {
        // Both delegates are registered here; getZoomCombo later finds the graphical one among
        // them.
        TranslatableValuesEditorContributor tc = new TranslatableValuesEditorContributor();
        addContributorDelegate(tc);
        AbstractGraphicalEditorContributor gc = new AbstractGraphicalEditorContributor();
        addContributorDelegate(gc);
    }

    protected IAction getAction(IEditorPart editor, String actionID)
    {
        // Only a MarkingDesignerEditor can supply actions; any other part gives null.
        if(editor instanceof MarkingDesignerEditor) {
            return ((MarkingDesignerEditor)editor).getAction(actionID);
        }
        return null;
    }

    /**
     * Sets the active editor for the contributor.
     * 
     * @param part
     *            the active editor part
     */
    public void setActiveEditor(IEditorPart part)
    {
        RetargetAction selectDocumentAction = getSelectDocumentAction();
        IActionBars actionBars = getActionBars();
        IMenuManager menuManager = actionBars.getMenuManager();
        IToolBarManager toolBarManager = actionBars.getToolBarManager();
        // Set before the toolbar rebuild because contributeToToolBar adds buttons only when this
        // field is non-null; passing null leaves the toolbar empty.
        mActiveEditorPart = part;
        contributeToToolBar(toolBarManager);
        // The editor's action for this id also serves as the drop-down menu creator; with a
        // non-marking editor getAction returns null and the drop-down is cleared.
        selectDocumentAction.setMenuCreator((IMenuCreator)getAction(part, selectDocumentAction.getId()));
        // Non-null exactly when part is non-null, since contributeToToolBar has just recreated it;
        // it is bound to the new editor here.
        if(mPageOrientationItem != null) {
            mPageOrientationItem.setEditor((MarkingDesignerEditor)part);
        }
        // The base class and activateEditorActions rewire actions before both managers are
        // refreshed, so the rebuilt toolbar and menus show the new state.
        super.setActiveEditor(part);
        activateEditorActions(part, actionBars);
        toolBarManager.update(true);
        menuManager.updateAll(true);
    }

    public void contributeToToolBar(IToolBarManager toolBarManager)
    {
        // Clears the toolbar and disposes the previous orientation item first, so repeated calls
        // do not stack duplicate buttons.
        removeFromToolBar(toolBarManager);
        if(mActiveEditorPart != null) {
            // Uses the inherited single-argument getAction, not the editor-based overload of this
            // class.
            toolBarManager.add(getAction(ActionFactory.UNDO.getId()));
            toolBarManager.add(getAction(ActionFactory.REDO.getId()));
            toolBarManager.add(getAction(ActionFactory.COPY.getId()));
            toolBarManager.add(getAction(ActionFactory.PASTE.getId()));
            toolBarManager.add(new Separator());
            // getZoomCombo searches the delegates for the graphical one registered in the
            // constructor.
            toolBarManager.add(getZoomCombo());
            toolBarManager.add(getAction(GEFActionConstants.ZOOM_IN));
            toolBarManager.add(getAction(GEFActionConstants.ZOOM_OUT));
            toolBarManager.add(new Separator());
            toolBarManager.add(getAction(PrevPageAction.PREV_PAGE.getId()));
            toolBarManager.add(getAction(NextPageAction.NEXT_PAGE.getId()));
            toolBarManager.add(new Separator());
            toolBarManager.add(getAction(SelectDocumentAction.SELECT_DOCUMENT.getId()));
            toolBarManager.add(new Separator());
            // A fresh item is built on each rebuild because removeFromToolBar disposed the
            // previous one.
            mPageOrientationItem = new PageOrientationItem(getPage());
            toolBarManager.add(mPageOrientationItem);
        }
    }

    public void removeFromToolBar(IToolBarManager toolBarManager)
    {
        toolBarManager.removeAll();
        if(mPageOrientationItem != null) {
            mPageOrientationItem.dispose();
            mPageOrientationItem = null;
        }
    }

    /**
     * Suches in den registrierten Delegates das Zoom_Control heraus.
     * 
     * @return ComboContributionItem : Das Item mit dem Zoom_Control
     */
    private IContributionItem getZoomCombo()
    {
        // Returns the combo of the first AbstractGraphicalEditorContributor delegate, or null if
        // none is registered.
        Iterable<AbstractMultipageEditorContributorDelegate> delegates = getDelegates();
        for(AbstractMultipageEditorContributorDelegate delegate : delegates) {
            if(delegate instanceof AbstractGraphicalEditorContributor) {
                AbstractGraphicalEditorContributor gefContributor = (AbstractGraphicalEditorContributor)delegate;
                return gefContributor.getZoomCombo();
            }
        }
        return null;
    }

    /**
     * 
     * @see de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor#contributeToMenu(org.eclipse.jface.action.IMenuManager)
     */
    public void contributeToMenu(IMenuManager menuManager)
    {
        // The View menu is built after the base menus and inserted after the entry with id edit;
        // its own id is qualified by the class name, e.g.
        // de.dorrevia.mtext.workbench.markingdesigner.editor.EditorContributor.MENU_VIEW for this
        // class.
        super.contributeToMenu(menuManager);
        MenuManager viewMenu = new MenuManager(Messages.getString(MENU_VIEW), getQualifiedMenuId(MENU_VIEW));
        String items[] = MENUS.get(MENU_VIEW);
        for(int i = 0; i < items.length; i++) {
            String actionId = items[i];
            addMenuItem(viewMenu, actionId);
        }
        menuManager.insertAfter("edit", viewMenu);
    }

    public void addMenuItem(MenuManager menu, String actionId)
    {
        // Recursive: empty ids become separators, MENU_ ids expand into a nested submenu from
        // MENUS, and all others are looked up as actions.
        if(actionId.length() == 0) {
            menu.add(new Separator());
        }
        else {
            if(actionId.startsWith(MENU_PREFIX)) {
                String items[] = MENUS.get(actionId);
                // Submenus get a label from Messages but, unlike the View menu, no id.
                MenuManager submenu = new MenuManager(Messages.getString(actionId));
                menu.add(submenu);
                for(int i = 0; i < items.length; i++) {
                    addMenuItem(submenu, items[i]);
                }
            }
            else {
                menu.add(getAction(actionId));
            }
        }
    }

    public String getQualifiedMenuId(String menuId)
    {
        // getClass() makes the prefix follow a subclass's name when one is used.
        return getClass().getName() + "." + menuId;
    }

    public void init(IActionBars bars)
    {
        super.init(bars);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void buildActions()
    {
        super.buildActions();
        // Retarget actions let the active editor supply the handler; each filter, page and
        // document action below is registered both as a retarget action and by its id key.
        addRetargetAction(new AbstractGraphicalEditorContributor.ToggleRulerVisibilityRetargetAction());
        IWorkbenchWindow workbenchWindow = getPage().getWorkbenchWindow();

        addRetargetAction(((RetargetAction)ShowImagesAction.SHOW_IMAGES.create(workbenchWindow)));
        addActionKey(ShowImagesAction.SHOW_IMAGES.getId());
        addRetargetAction(((RetargetAction)ShowModificationsAction.SHOW_MODIFICATIONS.create(workbenchWindow)));
        addActionKey(ShowModificationsAction.SHOW_MODIFICATIONS.getId());
        addRetargetAction(((RetargetAction)ShowMarkingsAction.SHOW_MARKINGS.create(workbenchWindow)));
        addActionKey(ShowMarkingsAction.SHOW_MARKINGS.getId());
        addRetargetAction(((RetargetAction)ShowOnlyActiveMarkingsAction.SHOW_ACTIVE_MARKINGS.create(workbenchWindow)));
        addActionKey(ShowOnlyActiveMarkingsAction.SHOW_ACTIVE_MARKINGS.getId());
        addRetargetAction(((RetargetAction)ShowOnlyActiveModificationsAction.SHOW_ACTIVE_MODIFICATIONS.create(workbenchWindow)));
        addActionKey(ShowOnlyActiveModificationsAction.SHOW_ACTIVE_MODIFICATIONS.getId());

        addRetargetAction(((RetargetAction)PrevPageAction.PREV_PAGE.create(workbenchWindow)));
        addActionKey(PrevPageAction.PREV_PAGE.getId());
        addRetargetAction(((RetargetAction)NextPageAction.NEXT_PAGE.create(workbenchWindow)));
        addActionKey(NextPageAction.NEXT_PAGE.getId());
        
        // Kept in a field so setActiveEditor can attach the editor's menu creator to it.
        mSelectDocumentAction = (RetargetAction)SelectDocumentAction.SELECT_DOCUMENT.create(workbenchWindow);
        addRetargetAction(mSelectDocumentAction);
        addActionKey(SelectDocumentAction.SELECT_DOCUMENT.getId());
    }

    public RetargetAction getSelectDocumentAction()
    {
        return mSelectDocumentAction;
    }
    
    public void dispose()
    {
        // After the base class disposes, the toolbar item and document action are released and
        // nulled, so a second dispose call skips them.
        super.dispose();
        if(mPageOrientationItem != null) {
            mPageOrientationItem.dispose();
            mPageOrientationItem = null;
        }
        if(mSelectDocumentAction != null) {
            mSelectDocumentAction.dispose();
            mSelectDocumentAction = null;
        }
    }
}
