/*
 * Builds the Window menu and keeps it in step with the UI's list of editor windows. The menu has
 * three fixed entries (next, previous, close) and a separator, followed by one radio item per open
 * window. The constructor registers this object as a window-list listener. Added, removed or
 * updated windows rebuild the radio items through a deferred SwingUIUpdate.modifyUI task, while
 * focus changes only move the selection. The fixed actions are also stored under CUA labels so
 * their visibility and other properties can be read or changed by label. dispose and the deferred
 * rebuild both hold the object lock, so a rebuild that runs after dispose does nothing.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.ui.dialog.CuaInfoItem;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;

/**
 * Class for handling swing related details of the WINDOWS menu.
 */
class SwingMenuWindowManager implements WindowListListener
{
    /**
     * Three fixed items plus the separator, so window i sits at menu position i + 4. Changing the
     * fixed entries requires changing this value.
     */
    static final int WINDOWS_ITEM_START_IDX = 4;    // Index, an dem die Menueintraege fuer das Window-Menu beginnen.

    private javax.swing.JMenu mMenuWindow;
    private javax.swing.ButtonGroup mGroup;
    private UI mUI;
    private boolean mDisposed;

    /**
     * Both maps are filled only in the constructor. CUA actions are keyed by label such as
     * "WNDCLOSE", window actions by EditorWindowAction.
     */
    final java.util.HashMap mCuaActions = new java.util.HashMap();
    final java.util.HashMap mWindowActions = new java.util.HashMap();


    SwingMenuWindowManager( UI ui, IEditorWindow window)
    {
        mUI = ui;


        // Requires that the UI's localizator is a SwingLocalizator. Any other type causes a
        // ClassCastException here.
        SwingLocalizator localizator = (SwingLocalizator) ui.getLocalizator();

        mMenuWindow = new de.dorrevia.mtext.editor.ui.SwingMenu();
        localizator.setupMenu("MENU_WINDOW_LABEL", mMenuWindow);

        javax.swing.Action action;
        action = setupWindowAction( mUI, localizator, window, EditorWindowAction.NEXT_WINDOW, "WNDNEXT");
        mWindowActions.put( EditorWindowAction.NEXT_WINDOW, action);
        mMenuWindow.add( SwingUtil.setupMenuItem( null, action, ActionDependentComponents.MENUS));

        action = setupWindowAction( mUI, localizator, window, EditorWindowAction.PREV_WINDOW, "WNDPREV");
        mWindowActions.put( EditorWindowAction.PREV_WINDOW, action);
        mMenuWindow.add( SwingUtil.setupMenuItem( null, action, ActionDependentComponents.MENUS));

        action = setupWindowAction( mUI, localizator, window, EditorWindowAction.CLOSE_WINDOW, "WNDCLOSE");
        mWindowActions.put( EditorWindowAction.CLOSE_WINDOW, action);
        mMenuWindow.add( SwingUtil.setupMenuItem( null, action, ActionDependentComponents.MENUS));

        // This separator is the fourth fixed entry counted by WINDOWS_ITEM_START_IDX.
        mMenuWindow.addSeparator();

        mGroup = new javax.swing.ButtonGroup();

        // Registered only after the menu and group exist, because any window event immediately
        // uses both.
        mUI.addWindowListListener( this);
    }

    /**
     * Returns the action related to an editor window action.
     */
    javax.swing.Action getAction( EditorWindowAction action)
    {
        return (javax.swing.Action) mWindowActions.get( action);
    }

    public javax.swing.JMenu getMenuWindow()
    {
        return mMenuWindow;
    }


    /**
     * Synchronizes the entries in the "Window" menu with the currently edited files.
     */
    void updateMenuWindow()
    {
        // Cheap early exit only. The authoritative disposed check happens under the lock inside
        // the task.
        if (mMenuWindow == null)
            return;

        // The update runs under the manager lock and the menu is treated as null once disposed.
        // An update that runs after dispose then does nothing.
        Runnable r = new Runnable()
        {
            public void run()
            {
                synchronized( SwingMenuWindowManager.this)
                {
                javax.swing.JMenu menuWindow = null;
                if (isDisposed() == false)
                {
                    // The menu is read under the same lock dispose uses, so it is either still
                    // complete or seen as null.
                    menuWindow = mMenuWindow;
                }

                if (menuWindow == null) // Das UI wurde inzwischen beendet.
                    return;

                        // Remove menu items for previously edited files.
                while ( menuWindow.getItemCount() > WINDOWS_ITEM_START_IDX)
                    menuWindow.remove( WINDOWS_ITEM_START_IDX);

                // A fresh group per rebuild, so the removed items do not stay in the radio group.
                mGroup = new javax.swing.ButtonGroup();

                // Only the length of the name array is used. The items themselves come from
                // getWindow(i), and a null window gets no item.
                String[] names = mUI.getWindowNames();
                for( int i=0; i<names.length; i++)
                {
                    IEditorWindow window = mUI.getWindow(i);
                    if (window != null)
                    {
                        javax.swing.JRadioButtonMenuItem mi = new javax.swing.JRadioButtonMenuItem();
                        mi.setAction( setupItemAction( mUI, window, EditorWindowAction.FOCUS_WINDOW));
                        mGroup.add( mi);
                        menuWindow.add( mi);
                    }
                }
                // Restores the radio mark for the active window after the items were recreated.
                selectMenuItem( mUI.getActiveWindowIndex());
                }
            }
        };

        SwingUIUpdate.modifyUI( r, false, true);
    }

    /**
     * Erzeugt eine Menu-Action gemaess dem passenden EditorAction aus EditorWindowActionType.
     */
    protected javax.swing.Action setupItemAction( UI ui, IEditorWindow window, EditorWindowAction editorAction)
    {
        // The window's name replaces the NAME that createWindowAction set, so the item shows the
        // window title.
        String name = window.getWindowName();
        javax.swing.Action action = createWindowAction( ui, window, editorAction);
        if (action != null)
            action.putValue( javax.swing.Action.NAME, name);
        return action;
    }

    /**
     * Richtet die Action zum Name und wg. moeglicher Mnemonics unter Swing ein.
     */
    private javax.swing.Action setupWindowAction(
        UI ui, SwingLocalizator localizator, IEditorWindow window, EditorWindowAction editorAction, String cuaLabel)
    {
        javax.swing.Action action = createWindowAction( ui, window, editorAction);
        // Localization key is "ac_" plus the action name from EditorWindowAction.getName(), e.g. a
        // name "next" reads "ac_next".
        localizator.setupAction( "ac_" + action.getValue( javax.swing.Action.NAME), action);
        mCuaActions.put( cuaLabel, action);
        return action;
    }

    /**
     * Erzeugt eine Action gemaess dem passenden EditorAction aus EditorWindowActionType.
     */
    static javax.swing.Action createWindowAction( UI ui, IEditorWindow window, EditorWindowAction editorAction)
    {
        javax.swing.Action result = null;
        // Idents 1 to 4 map to next, previous, close and focus. Any other ident produces no action
        // and returns null.
        switch( editorAction.getIdent())
        {
            case 1:     // Naechstes Fenster
                result = new javax.swing.AbstractAction() {
                    private static final long serialVersionUID = 3059695394177101682L;

                    public void actionPerformed(
                        java.awt.event.ActionEvent e)
                    {
                        ui.focusNextWindow();
                    }
                };
                break;

            case 2:     // Vorheriges Fenster
                result = new javax.swing.AbstractAction() {
                    private static final long serialVersionUID = 4095592018626671414L;

                    public void actionPerformed(
                        java.awt.event.ActionEvent e)
                    {
                        ui.focusPrevWindow();
                    }
                };
                break;

            case 3:     // Aktives Fenster schliessen
                result = new javax.swing.AbstractAction() {
                    private static final long serialVersionUID = 5320321752420894833L;

                    public void actionPerformed(
                        java.awt.event.ActionEvent e)
                    {
                        // An OperationFailedException from closing is ignored, so the window
                        // simply stays open.
                        try { ui.closeActiveWindow(true); } catch(OperationFailedException ex) {}
                    }
                };
                break;

            case 4:     // Fenster fokussieren
                result = new javax.swing.AbstractAction() {
                    private static final long serialVersionUID = -7372207074725495214L;

                    public void actionPerformed(
                        java.awt.event.ActionEvent e)
                    {
                        // Each focus action captures its own window, so every radio item focuses
                        // exactly that window.
                        ui.setFocusToWindow( window);
                    }
                };
                break;
        }
        if (result == null)
            return null;

        result.putValue( javax.swing.Action.NAME, editorAction.getName());
        return result;
    }

    public void windowAdded(WindowList sender, IEditorWindow window)
    {
        updateMenuWindow();
    }

    public void windowRemoved(WindowList sender, IEditorWindow window)
    {
        updateMenuWindow();
    }

    public void windowUpdated(WindowList sender, IEditorWindow window)
    {
        updateMenuWindow();
    }

    public void windowFocused(WindowList sender, IEditorWindow window)
    {
        // Focus changes do not rebuild the menu, they only move the radio selection. A negative
        // index from findWindow selects nothing.
        selectMenuItem( mUI.findWindow( window));
    }

    protected void selectMenuItem( int index)
    {
        // Checked against the group size, then offset past the fixed entries, e.g. window 0
        // selects menu item 4.
        if (index >= 0 && index < mGroup.getButtonCount())
        {
            javax.swing.JRadioButtonMenuItem item = (javax.swing.JRadioButtonMenuItem)
                mMenuWindow.getItem( index + WINDOWS_ITEM_START_IDX);
            item.setSelected( true);
        }
    }

    /**
     * Setzt eine Eigenschaft der Action.
     */
    void setActionProperty( javax.swing.Action swingAction, String property, Object value)
    {
        // Swing reads MNEMONIC_KEY as an Integer, so a Character is converted to its code, e.g.
        // 'W' becomes 87.
        if (javax.swing.Action.MNEMONIC_KEY.equals( property) && value instanceof Character)
            value = (int) ((Character) value).charValue();
            // Mnemonics werden als Integer abgelegt.
        swingAction.putValue( property, value);
    }

    /**
     * Blendet einen Menueintrag ein oder aus.
     * @param label cuaLabel, a la WNDCLOSE
     * @return true, wenn das Label gefunden wurde.
     */
    boolean showCuaItem( String label, boolean show)
    {
        javax.swing.Action action = (javax.swing.Action) mCuaActions.get( label);
        if (action != null)
        {
            // Visibility is stored as a Boolean under the custom "visible" key, which
            // isCuaItemVisible reads back.
            setActionProperty( action, "visible", show);
            return true;
        }
        return false;
    }

    boolean isCuaItemVisible( String label)
    {
        javax.swing.Action action = (javax.swing.Action) mCuaActions.get( label);
        if (action != null)
        {
            Boolean value = (Boolean) action.getValue( "visible");
            if (value != null)
                return value.booleanValue();
        }
        // An unknown label or a missing "visible" value counts as visible.
        return true;
    }

    boolean setCuaProperty( String label, String property, Object value)
    {
        javax.swing.Action action = (javax.swing.Action) mCuaActions.get( label);
        if (action != null)
        {
            setActionProperty( action, property, value);
            return true;
        }
        return false;
    }

    /**
     * Liefert den Wert der gesuchten Action.
     */
    Object getCuaProperty( String label, String property)
    {
        javax.swing.Action action = (javax.swing.Action) mCuaActions.get( label);
        if (action != null)
            return action.getValue( property);
        return null;
    }

    void dispose()
    {
        // The listener is removed first so that no new rebuilds are triggered. The fields are then
        // cleared under the lock that pending rebuilds also take.
        mUI.removeWindowListListener( this);
        synchronized( this)
        {
            mDisposed = true;
            mCuaActions.clear();
            mGroup = null;
            mMenuWindow.removeAll();
            // With the menu set to null, later updateMenuWindow calls return early.
            mMenuWindow = null;
        }
    }

    /**
     * Haengt Informationen fuer das Editieren der CUA-Zuordnungen an die Liste an.
     */
    void appendWindowMenuCuaInfo( java.util.List list)
    {
        java.util.Iterator it = mCuaActions.keySet().iterator();
        while( it.hasNext())
        {
            String name = (String) it.next();

            // "Name" is the value of Action.NAME, so this yields the localized label that
            // setupAction set. The shortcut fields of the info item stay empty.
            String label = (String) getCuaProperty( name, "Name");
            boolean visible = isCuaItemVisible( name);

            CuaInfoItem item = new CuaInfoItem( name, label, "", "", Boolean.valueOf( visible));
            list.add( item);
        }
    }

    /**
     * Returns the disposed flag. This flag is set by the dispose method.
     */
    boolean isDisposed()
    {
        // The local copy of the flag is read under the lock, so it matches what dispose wrote.
        boolean mDisposed;
        synchronized( this)
        {
            mDisposed = this.mDisposed;
        }
        return mDisposed;
    }
}
