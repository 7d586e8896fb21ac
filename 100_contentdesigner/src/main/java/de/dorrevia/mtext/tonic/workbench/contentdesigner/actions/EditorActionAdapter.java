/*
 * Adapts a module-level Action into a JFace/SWT action so it can appear in menus and toolbars. The
 * constructor copies the action's title, shortcut and small icon, then registers the adapter as a
 * property listener, so later changes to enabled state, shortcut, title or parameter are pushed
 * into the JFace side. Running the adapter calls perform on the wrapped action. For LIST actions a
 * drop-down menu is rebuilt from the VALUES property each time it is requested, with one radio
 * item per value. Choosing an item stores its value in PARAMETER before performing, and a
 * PARAMETER change re-checks the matching item.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.swt.KeyboardAdapter;
import de.dorrevia.mtext.tonic.swt.controls.IconManager;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.PropertyChangeListener;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;

import java.util.List;
import java.util.Objects;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.jsdt.internal.ui.viewsupport.ImageImageDescriptor;

public class EditorActionAdapter extends AbstractAction implements PropertyChangeListener
{
    private final Action mAction;

    public EditorActionAdapter (Shell shell, Action action)
    {
        // Text starts empty and is set from TITLE just below; the style comes from a static helper
        // because the field cannot be used before the super call.
        super (shell, "", getSwtStyle (action));
        mAction = action;
        setText (action.<String>getProperty (Action.TITLE));
        Shortcut shortcut = action.<Shortcut>getProperty (Action.SHORTCUT);
        applyShortcut (shortcut);
        mAction.addPropertyChangeListener (this);
        applyImage (action.<String>getProperty (Action.SMALL_ICON));
        // Only LIST actions get a menu creator, which matches the drop-down style chosen in
        // getSwtStyle.
        if (action.getRole () == de.dorrevia.mtext.tonic.module.AbstractAction.Role.LIST)
            setMenuCreator (new MenuCreator ());
    }

    /**
     * CHECKBOX maps to a check box, LIST to a drop-down menu, and every other role to a push
     * button.
     */
    private static int getSwtStyle (Action action)
    {
        switch (action.getRole ())
        {
            case CHECKBOX:
                return IAction.AS_CHECK_BOX;
            case LIST:
                return IAction.AS_DROP_DOWN_MENU;
            default:
                return IAction.AS_PUSH_BUTTON;
        }
    }

    /**
     * A null name, or a name the icon manager cannot resolve, clears the image descriptor rather
     * than keeping the previous image.
     */
    public void applyImage (String image)
    {
        ImageImageDescriptor imageDescriptor = null;
        if (image != null)
        {
            Image swtImage = IconManager.getInstance().getImage (AbstractDocumentEditorUI.class, image);
            if (swtImage != null)
                imageDescriptor = new ImageImageDescriptor (swtImage);
        }
        setImageDescriptor (imageDescriptor);
    }

    /**
     * The mapped key code is OR-ed with one SWT modifier bit per flag, so Ctrl+Shift plus a key
     * gives mapped | SWT.CTRL | SWT.SHIFT; a null shortcut sets accelerator 0, which removes it.
     */
    void applyShortcut (Shortcut shortcut)
    {
        if (shortcut != null)
        {
            int acc = KeyboardAdapter.mapKeyCodeToSwt (shortcut.getKeyCode ());
            if (shortcut.isAlt ())
                acc |= SWT.ALT;
            if (shortcut.isCtrl ())
                acc |= SWT.CTRL;
            if (shortcut.isShift ())
                acc |= SWT.SHIFT;
            setAccelerator (acc);
        }
        else
            setAccelerator (0);
    }

    @Override
    public void run ()
    {
        mAction.perform ();
    }

    @Override
    public <T> void propertyChange (UIElement action, UIElement.Property<T> property, T oldValue, T newValue)
    {
        // Properties are matched by identity against the Action constants, and any property not
        // listed here is ignored.
        if (property == Action.ENABLED)
            setEnabled (((Boolean) newValue).booleanValue ());
        else if (property == Action.SHORTCUT)
            applyShortcut ((Shortcut) newValue);
        else if (property == Action.TITLE)
            setText ((String) newValue);
        else if (property == Action.PARAMETER)
        {
            // Only a menu creator installed by this adapter (LIST role) can update its radio
            // checks.
            IMenuCreator menuCreator = getMenuCreator ();
            if (menuCreator instanceof MenuCreator)
                ((MenuCreator)menuCreator).selectCurrent (newValue);
        }
    }

    /**
     * One menu entry per list value; running it writes its value into PARAMETER first, so perform
     * sees the chosen value.
     */
    private class RadioAction extends AbstractAction
    {
        private final Object mParameter;

        private RadioAction (Shell shell, String text, int style, Object parameter)
        {
            super (shell, text, style);
            this.mParameter = parameter;
        }

        @Override
        public void run ()
        {
            mAction.setProperty (Action.PARAMETER, mParameter);
            mAction.perform ();
        }

        public Object getParameter ()
        {
            return mParameter;
        }
    }

    private class MenuCreator implements IMenuCreator
    {
        /**
         * The menu from the latest getMenu call, used later by selectCurrent to update checks.
         */
        private Menu mMenu;

        @Override
        public void dispose ()
        {
            if (mMenu != null)
                mMenu.dispose ();
        }

        @Override
        public Menu getMenu (Control control)
        {
            // The old menu is disposed and a new one built, so the items always reflect the
            // current VALUES and PARAMETER.
            dispose ();
            mMenu = new Menu (control);
            fillMenu ();
            return mMenu;
        }

        private void fillMenu ()
        {
            // A UIPropertyValue is shown by its toString but contributes its unwrapped property
            // value as the parameter. For example, if PARAMETER equals that unwrapped value X, the
            // entry whose parameter is X starts checked.
            List<Object> values = mAction.getProperty (Action.VALUES);
            Object current = mAction.getProperty (Action.PARAMETER);
            for (Object value : values)
            {
                Object parameter = value;
                if (value instanceof UIPropertyValue)
                    parameter = ((UIPropertyValue)value).getPropertyValue ();
                final Object finalParameter = parameter;
                AbstractAction ra = new RadioAction (getShell (), value.toString (), IAction.AS_RADIO_BUTTON, finalParameter);
                if (Objects.equals (current, parameter))
                    ra.setChecked (true);
                ActionContributionItem mi = new ActionContributionItem (ra);
                // Index -1 appends the item at the end of the menu.
                mi.fill (mMenu, -1);
            }
        }

        @Override
        public Menu getMenu (Menu menu)
        {
            // Cascading variant under a parent menu, filled with the same radio items.
            mMenu = new Menu (menu);
            fillMenu ();
            return mMenu;
        }

        /**
         * Depends on each item's data being the ActionContributionItem that filled it, and on its
         * action being a RadioAction; exactly the items whose parameter equals the new value end
         * up checked, including null matching null.
         */
        void selectCurrent (Object parameter)
        {
            if (mMenu != null)
            {
                for (MenuItem mi : mMenu.getItems ())
                {
                    ActionContributionItem aci = (ActionContributionItem) mi.getData ();
                    RadioAction action = (RadioAction) aci.getAction ();
                    action.setChecked (Objects.equals (parameter, action.getParameter ()));
                }
            }
        }
    }
}
