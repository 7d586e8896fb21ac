/*
 * Lets an existing JSpinner take part in UIFactory toolbar building. Each toolbar overload adds
 * the spinner given to the constructor to the toolbar and registers the action under the CUA label
 * in AbstractCuaMap for this factory's map id. Menu overloads add nothing and return null, so
 * callers must handle a null menu item.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.Container;
import java.awt.event.ComponentListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JToolBar;

public class UISpinnerFactory extends UIFactory
{
    /**
     * Every toolbar call adds this same instance. Swing keeps a component in only one parent, so
     * adding it to a second toolbar moves it there.
     */
    private final JSpinner mSpinner;

    public UISpinnerFactory(Localizator localizator, SwingWindowProxy window, SwingListenerCollector listenerCollector,
        ComponentListener hideToolbarListener, int cuaMapId, JSpinner spinner)
    {
        super(localizator, window, listenerCollector, hideToolbarListener, cuaMapId);
        mSpinner = spinner;
    }

    /**
     * The parameter is not used; only the spinner's position honours atIndex.
     */
    @Override
    public void addToolbarItem(AbstractUIAction action, Object parameter, String cuaLabel, JToolBar result, int atIndex)
    {
        result.add(mSpinner, atIndex);

        AbstractCuaMap.add(getCuaMapId(), cuaLabel, action);
    }

    @Override
    public void addToolbarItem(AbstractUIAction action, Object parameter, String cuaLabel, JToolBar result)
    {
        result.add(mSpinner);

        AbstractCuaMap.add(getCuaMapId(), cuaLabel, action);
    }

    @Override
    public void addToolbarItem(AbstractUIAction action, String cuaLabel, JToolBar result)
    {
        result.add(mSpinner);

        AbstractCuaMap.add(getCuaMapId(), cuaLabel, action);
    }

    /**
     * The button group is not used; the spinner joins the toolbar without it.
     */
    @Override
    public void addToolbarItem(AbstractUIAction action, String cuaLabel, JToolBar result, ButtonGroup group)
    {
        result.add(mSpinner);

        AbstractCuaMap.add(getCuaMapId(), cuaLabel, action);
    }

    @Override
    public JMenuItem addMenuItem(AbstractUIAction action, Object parameter, String cuaLabel, Container container)
    {
        return null;
    }

    @Override
    public JMenuItem addMenuItem(AbstractUIAction action, Object parameter, String cuaLabel, Container container,
        int atIndex)
    {
        return null;
    }

    @Override
    public JMenuItem addMenuItem(AbstractUIAction action, Object parameter, String cuaLabel, Container container,
        ButtonGroup group)
    {
        return null;
    }
}
