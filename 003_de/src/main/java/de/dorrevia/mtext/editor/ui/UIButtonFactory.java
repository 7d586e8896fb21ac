package de.dorrevia.mtext.editor.ui;

import java.awt.Container;
import java.awt.event.ComponentListener;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

/**
 * Implementation of {@link UIFactory} for JButtons
 */
public class UIButtonFactory extends UIFactory {

    public UIButtonFactory(final Localizator localizator, final SwingWindowProxy windowProxy,
                final SwingListenerCollector swingListeners,
                final ComponentListener hideToolbarListener, final int nCuaMapId) {
        super(localizator, windowProxy, swingListeners, hideToolbarListener, nCuaMapId);
    }

    /**
     * Creates and adds a button to the toolbar
     * @param action            Action for the button
     * @param actionCommand     ActionCommand during execution; may be null
     * @param cuaLabel          Label for the Cua
     * @param result            Toolbar to modify
     * @param nSlot             Position in the toolbar; may be -1 for
     *                          "Append button at the end"
     */
    void addToolbarButton(final AbstractUIAction action, final Object actionCommand,
                final String cuaLabel, final JToolBar result, final int nSlot) {
        // A null command selects the single-argument getAction overload.
        final JButton tb = SwingUtil.setupToolbutton(mSwingListeners,
                    actionCommand == null ? getAction(action) : getAction(action, actionCommand));
        mSwingListeners.setupComponentListener(tb, mHideToolbarListener);
        // Container.add with index -1 appends at the end, which the overload passing -1 relies on.
        result.add(tb, nSlot);
        // Registered together with its command, after the button is on the toolbar.
        AbstractCuaMap.addButton(getCuaMapId(), cuaLabel, action, actionCommand);
    }

    /**
     * Creates and adds a button to the toolbar
     * @param action            Action for the button
     * @param cuaLabel          Label for the Cua
     * @param result            Toolbar to modify
     */
    void addToolbarButton(final AbstractUIAction action, final String cuaLabel,
                final JToolBar result) {
        // The cast picks the getAction overload that takes an Object command.
        final Action swingAction = getAction(action, (Object) null);
        // Without a Swing action nothing is added and no Cua entry is recorded.
        if (swingAction != null) {
            final JButton tb = SwingUtil.setupToolbutton(mSwingListeners, swingAction);
            mSwingListeners.setupComponentListener(tb, mHideToolbarListener);
            result.add(tb);
            AbstractCuaMap.addButton(getCuaMapId(), cuaLabel, action);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToolbarItem(final AbstractUIAction action, final Object actionCommand,
                final String cuaLabel, final JToolBar result, final int nSlot) {
        addToolbarButton(action, actionCommand, cuaLabel, result, nSlot);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToolbarItem(final AbstractUIAction action, final Object actionCommand,
                final String cuaLabel, final JToolBar result) {
        // -1 appends the button at the end.
        addToolbarButton(action, actionCommand, cuaLabel, result, -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToolbarItem(final AbstractUIAction action, final String cuaLabel,
                final JToolBar result) {
        addToolbarButton(action, cuaLabel, result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToolbarItem(final AbstractUIAction action, final String cuaLabel,
                final JToolBar result, final ButtonGroup buttonGroup) {
        // The button group is ignored; buttons are added ungrouped.
        addToolbarItem(action, cuaLabel, result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JMenuItem addMenuItem(final AbstractUIAction action, final Object actionCommand,
                final String cuaLabel, final Container menu) {
        return addMenuItem(action, actionCommand, cuaLabel, menu, -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JMenuItem addMenuItem(final AbstractUIAction action, final Object actionCommand,
                final String cuaLabel, final Container menu, final int nSlot) {
        final Action swingAction = actionCommand == null ? getAction(action) : getAction(action, actionCommand);
        if (swingAction != null) {
            final JMenuItem itemAdded = SwingUtil.setupMenuItem(mSwingListeners, swingAction, ActionDependentComponents.MENUS);
            // Only a non-negative slot inserts at an index; -1 appends.
            if (nSlot > -1) {
                menu.add(itemAdded, nSlot);
            } else {
                menu.add(itemAdded);
            }
            AbstractCuaMap.addMenu(getCuaMapId(), cuaLabel, action, actionCommand);
            return itemAdded;
        }
        // Null means no item was added and nothing was registered.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JMenuItem addMenuItem(final AbstractUIAction action, final Object actionCommand,
                final String cuaLabel, final Container menu, final ButtonGroup buttonGroup) {
        // The button group is not passed on, so the item is built from the action and command and
        // appended.
        return addMenuItem(action, actionCommand, cuaLabel, menu, -1);
    }
}
