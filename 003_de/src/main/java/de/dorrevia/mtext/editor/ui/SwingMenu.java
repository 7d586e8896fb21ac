package de.dorrevia.mtext.editor.ui;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * A menu which knows about separators and CUA aspects.
 */
public class SwingMenu extends JMenu {

    private boolean mCUAVisible = true;


    private static final long serialVersionUID = 425630146908595434L;

    /**
     * Constructor.
     */
    public SwingMenu(Action action)
    {
        super( action);
    }

    /**
     * Constructor.
     */
    public SwingMenu(String text, boolean tearOff)
    {
        super( text, tearOff);
    }

    /**
     * Constructor.
     */
    public SwingMenu()
    {
        super();
    }

    /**
     * Constructor.
     */
    public SwingMenu(String text)
    {
        super( text);
    }


    /**
     * Returns the number of visible components in the passed PopupMenu.
     */
    private int getVisibleComponentCount( JPopupMenu popup)
    {
        // A null popup counts as 0 visible components.
        int result = 0;
        if (popup != null)
        {
            result = popup.getComponentCount();
            Component[] components = popup.getComponents();
            for (int i=0; i<components.length; i++)
            {
                if (components[i].isVisible() == false)
                    result--;
            }
            return result;
        }
        return result;
    }

    protected void fireMenuSelected()
    {
        super.fireMenuSelected();

        JPopupMenu popup = getPopupMenu();
        if (popup == null)
            return;

        // Menueintraege darstellen.
        Component[] comp = popup.getComponents();
        // -1 means no visible item yet, 0 means a visible item was just seen, and a positive value
        // is the index of a separator waiting to be shown.
        Integer separatorPending = -1;
            /* 0      = The last menu item was visible - the next separator is a candidate.
             * >0     = Separator idx in comp.
             * -1     = No visible menu item yet - do not show a separator.
             */
        for (int i = 0; i < comp.length; i++)
        {
            if (comp[i] instanceof JSeparator)
            {
                // Every separator is hidden first. It is shown again only when a visible item
                // follows it. Runs of separators collapse to the last one, and leading or trailing
                // separators stay hidden.
                switch( separatorPending.intValue())
                {
                    case -1:    // No visible item yet - do not show a separator.
                        break;
                    default:
                        separatorPending = i;
                }
                comp[i].setVisible( false);
            }
            else if (comp[i] instanceof JMenu)
            {
                JMenu submenu = (JMenu) comp[i];
                JPopupMenu popupSubMenu = submenu.getPopupMenu();
                if (popupSubMenu != null)
                {
                    // A submenu whose popup has no visible entries is hidden, so it does not show
                    // up empty.
                    if (getVisibleComponentCount( submenu.getPopupMenu()) <= 0)
                        comp[i].setVisible( false);
                }
            }

            if (comp[i].isVisible())
            {
                if (separatorPending.intValue() > 0)
                    comp[ separatorPending.intValue()].setVisible( true);
                separatorPending = 0;
            }
        }
    }

    /**
     * Switches the CUA visibility of this menu.
     */
    public void setCUAVisible( boolean visible)
    {
        mCUAVisible = visible;
    }

    /**
     * Returns the flag indicating CUA visibility of this menu.
     */
    public boolean getCUAVisible()
    {
        return mCUAVisible;
    }
}
