/*
 * Places one combo box, supplied at construction, into toolbars and registers the action under the
 * CUA label in the map chosen by this factory's id. The toolbar methods ignore the object and
 * button group arguments. Each menu method adds nothing and returns null, so callers must handle a
 * null menu item.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.Container;
import java.awt.event.ComponentListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

/**
 * Implementation of {@link UIFactory} which appends JComboboxes.
 */
public class UIComboobxFactory extends UIFactory {

    /**
     * Every toolbar call adds this same instance; in Swing a component has only one parent, so
     * adding it to a second toolbar takes it out of the first.
     */
    private final JComboBox mCombobox;

    public UIComboobxFactory(final Localizator localizator, final SwingWindowProxy windowProxy,
                final SwingListenerCollector swingListeners,
                final ComponentListener hideToolbarListener, final int cuaMapId,
                final JComboBox combobox) {
        super(localizator, windowProxy, swingListeners, hideToolbarListener, cuaMapId);
        mCombobox = combobox;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToolbarItem(final AbstractUIAction action, final Object object,
                final String cuaLabel, final JToolBar result, final int nSlot) {
        // nSlot is used as the container index, and -1 appends at the end.
        result.add(mCombobox, nSlot);
        // The action is registered directly, and the object argument is not passed on to the map.
        AbstractCuaMap.add(getCuaMapId(), cuaLabel, action);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToolbarItem(final AbstractUIAction action, final Object object,
                final String cuaLabel, final JToolBar result) {
        result.add(mCombobox);
        AbstractCuaMap.add(getCuaMapId(), cuaLabel, action);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToolbarItem(final AbstractUIAction action, final String cuaLabel,
                final JToolBar result) {
        result.add(mCombobox);
        AbstractCuaMap.add(getCuaMapId(), cuaLabel, action);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToolbarItem(final AbstractUIAction action, final String cuaLabel,
                final JToolBar result, final ButtonGroup buttonGroup) {
        result.add(mCombobox);
        AbstractCuaMap.add(getCuaMapId(), cuaLabel, action);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JMenuItem addMenuItem(final AbstractUIAction action, final Object object,
                final String cuaLabel, final Container menu) {
        // This and the other menu variants create no menu entry.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JMenuItem addMenuItem(final AbstractUIAction action, final Object object,
                final String cuaLabel, final Container menu, final int nSlot) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JMenuItem addMenuItem(final AbstractUIAction action, final Object object,
                final String cuaLabel, final Container menu, final ButtonGroup buttonGroup) {
        return null;
    }
}
