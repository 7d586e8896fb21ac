/*
 * Builds a JFace context menu for an SWT control from the actions of a ContextMenu model and shows
 * it when the editor reports the CONTEXT_MENU action. buildMenu walks the action tree once:
 * ComplexActions become submenus, separator roles become Separators, and the remaining actions
 * become adapter items, except the codes in IGNORED. A WORD_CORRECTIONS action gets no item of its
 * own; only the item just before it is remembered. showMenu inserts the current spelling
 * corrections at that place on each showing, and menuHidden removes them. The control's own menu
 * detection is cancelled, and the keyboard menu key is passed to the editor instead.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.editor.controller.KeyboardEventHandler;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.swt.action.SWTAction;
import de.dorrevia.mtext.tonic.swt.action.SWTActionAdapter;
import de.dorrevia.mtext.tonic.ui.common.AbstractActionAdapter;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;
import de.dorrevia.mtext.tonic.ui.common.ContextMenu;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Manager for the ContextMenu.
 */
public class ContextMenuManager
    extends AbstractControllerEventListener
    implements MenuListener {

    /**
     * Codes that never get a menu item; the check is repeated for the children of every
     * ComplexAction, so nested entries with these codes are skipped too.
     */
    private static final EnumSet<ActionCode> IGNORED = EnumSet.of(
        ActionCode.COPY, ActionCode.CUT, ActionCode.PASTE, ActionCode.INSERT_OBJECT,
        ActionCode.INSERT_TABLE_SHOW_DIALOG, ActionCode.SHOW_SPELLCHECK_DIALOG,
        ActionCode.STORE_FAVOURITE, ActionCode.ORGANIZE_FAVOURITE_MENU);

    private final ContextMenu mMenu;
    private final Control mControl;
    private final MenuManager mMenuManager;
    /**
     * Item after which corrections are inserted; it is searched only among the top-level items of
     * mMenuManager, and if it is null or not found, the insertion index becomes 0.
     */
    private IContributionItem mPreviousItem;
    /**
     * Corrections inserted for the current showing, followed by one trailing separator; null when
     * none are in the menu.
     */
    private IContributionItem[] mSpellCheckItems;

    public ContextMenuManager(
        final ContextMenu menu, Control control, MenuManager menuWidget,
        final KeyboardEventHandler handler) {

        mMenu = menu;
        mControl = control;
        mMenuManager = menuWidget;

        init(handler);
    }

    private void init(final KeyboardEventHandler handler) {

        mControl.addMenuDetectListener(new MenuDetectListener() {
            public void menuDetected(MenuDetectEvent e) {
                // Cancelling the event stops SWT from opening a menu by itself, so the menu opens
                // only through showMenu.
                e.doit = false;

                if (e.detail == SWT.MENU_KEYBOARD) {
                    // forward the context menu key (key code 93) to the editor
                    handler.keyDown(false, false, false, 93);
                }
            }
        });
    }

    @Override
    public void editorAction(ActionCode actionCode, Object data) {
        // Only CONTEXT_MENU is handled; every other action is ignored here.
        switch (actionCode) {
            case CONTEXT_MENU:
                showMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public void menuShown(MenuEvent e) {
    }

    @Override
    public void menuHidden(MenuEvent e) {
        removeSpellCheckItems();
    }

    private void removeSpellCheckItems() {
        if (mSpellCheckItems != null) {
            for (IContributionItem item : mSpellCheckItems) {
                mMenuManager.remove(item);
            }
            // Resetting to null makes a second call, such as the one in showMenu after a hide, do
            // nothing.
            mSpellCheckItems = null;
        }
    }

    private void showMenu() {
        Menu menu = mMenuManager.createContextMenu(mControl);
        // Old corrections are removed first so they are never duplicated when menuHidden did not
        // run between two showings.
        removeSpellCheckItems();
        buildSpellCheckItems(mMenuManager);
        // Forces the widget to reflect the inserted and removed items before it becomes visible.
        mMenuManager.update(true);
        menu.setVisible(true);
    }

    public void buildMenu() {
        buildMenu(mMenu.getActions(), mMenuManager);
    }

    private void buildMenu(List<Action> actions, MenuManager menu) {

        for (Action action : actions) {
            if (IGNORED.contains(action.getCode())) {
                continue;
            }
            createMenuItem(action, menu);
        }
    }

    private void createMenuItem(Action action, MenuManager menu) {

        if (action instanceof ComplexAction) {
            ActionMenuManager manager = new ActionMenuManager(action);
            menu.add(manager.getMenuManager());
            buildMenu(((ComplexAction) action).getActions(), manager.getMenuManager());
        } else if (AbstractAction.Role.SEPARATOR == action.getRole()) {
            menu.add(new Separator());
        } else {
            // Spellcheck items are added each time the menu is shown
            if (ActionCode.WORD_CORRECTIONS == action.getActionCode()) {
                // Records the last item added so far, so the dynamic corrections later land where
                // this action sits in the list; the return keeps it from getting a static item.
                mPreviousItem = (menu.isEmpty()) ? null : menu.getItems()[menu.getSize() - 1];
                return;
            }

            SWTActionAdapter adapter = new SWTActionAdapter(action);
            menu.add(adapter.getItem());
        }
    }

    /**
     * Dynamic spell check item creation.
     *
     * @param menu The menu including the spell check items
     */
    @SuppressWarnings("unchecked")
    private void buildSpellCheckItems(MenuManager menu) {

        Action correctionsAction = mMenu.findAction(ActionCode.WORD_CORRECTIONS, Action.ANY_PARAMETER);
        if (correctionsAction != null) {
            List<Object> values = correctionsAction.getProperty(Action.VALUES);
            if (values != null) {
                // One slot per correction plus the separator; for example, 3 values with
                // mPreviousItem at index 2 give corrections at 3, 4 and 5 and the separator at 6.
                mSpellCheckItems = new IContributionItem[values.size() + 1];
                int index = getItemIndex(menu.getItems(), mPreviousItem) + 1;
                for (int i = 0; i < values.size(); i++) {
                    SpellCheckMenuItemActionAdapter adapter = new SpellCheckMenuItemActionAdapter(
                        correctionsAction, (String) values.get(i));
                    mSpellCheckItems[i] = adapter.getItem();
                    menu.insert(index + i, adapter.getItem());
                }
                Separator separator = new Separator();
                mSpellCheckItems[values.size()] = separator;
                menu.insert(index + values.size(), separator);
                // Clears the list returned by getProperty; if the next showing finds it still
                // empty, only the separator is inserted.
                values.clear();
            }
        }
    }

    /**
     * Matches by identity, not equals, and returns -1 for a null or absent item.
     */
    private int getItemIndex(IContributionItem[] items, IContributionItem item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }

        return -1;
    }

    //
    // Sub classes
    //

    /**
     * Implementation for spell check sub menu items.
     *
     * <p>The text of the menu item gets set as parameter
     * of the corrections action before it is run.
     */
    private static class SpellCheckMenuItemSwtAction extends SWTAction {

        public SpellCheckMenuItemSwtAction(Action action) {
            super(action);
        }

        @Override
        public void run() {
            // The correction text becomes the action's parameter, so running the action applies
            // the chosen word.
            getAction().setProperty(Action.PARAMETER, getText());
            super.run();
        }
    }

    /**
     * Implementation for spell check sub menu items.
     */
    private static class SpellCheckMenuItemActionAdapter extends SWTActionAdapter {

        public SpellCheckMenuItemActionAdapter(Action action, String text) {
            // The correction string is applied as the item's name, which run later passes on
            // through getText.
            super(action, new SpellCheckMenuItemSwtAction(action));
            applyName(text);
        }

        @Override
        protected void initUI() {
        }
    }

    /**
     * Turns a ComplexAction into a JFace submenu; only the name and visibility are reflected, and
     * the other apply methods are empty.
     */
    private static class ActionMenuManager extends AbstractActionAdapter {

        private final MenuManager mManager;

        public ActionMenuManager(Action action) {
            super(action);
            mManager = new MenuManager();
            // Runs only after mManager is assigned, because applyVisible and applyName write to
            // it.
            initUI();
        }

        public MenuManager getMenuManager() {
            return mManager;
        }

        @Override
        protected void applyEnabled(boolean value) {
        }

        @Override
        protected void applyVisible(boolean value) {
            mManager.setVisible(value);
        }

        @Override
        protected void applyReadOnly(boolean value) {
        }

        @Override
        protected void applySelected(boolean value) {
        }

        @Override
        protected void applyParameter(Object value) {
        }

        @Override
        protected void applyName(String value) {
            mManager.setMenuText(value);
        }

        @Override
        protected void applyDescription(String value) {
        }
    }
}
