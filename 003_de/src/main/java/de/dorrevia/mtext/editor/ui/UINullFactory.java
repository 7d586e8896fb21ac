package de.dorrevia.mtext.editor.ui;

import java.awt.Container;
import java.awt.event.ComponentListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

/**
 * A factory whose add methods all leave the given toolbar or container unchanged. The menu
 * variants return null instead of a JMenuItem, so callers must accept a null item. The constructor
 * passes every argument to UIFactory, so getters and getAction behave as in the base class.
 */
public class UINullFactory extends UIFactory
  {

    //===========================================================================================
    public UINullFactory(Localizator localizator, SwingWindowProxy proxy,
        SwingListenerCollector listeners, ComponentListener hideToolbarListener, int cuaMapId)
      {
        super(localizator, proxy, listeners, hideToolbarListener, cuaMapId);
      }

    /**
     * Ignores all four toolbar overloads, including the variants with an index or a ButtonGroup,
     * so no button is created and the toolbar keeps its current children.
     */
    @Override
    public void addToolbarItem(AbstractUIAction action, Object parameter, String cuaLabel,
                               JToolBar result)
      {
        // Do nothing
      }

    @Override
    public void addToolbarItem(AbstractUIAction action, Object parameter, String cuaLabel,
                               JToolBar result, int index)
      {
        // Do nothing
      }

    @Override
    public void addToolbarItem(AbstractUIAction action, String cuaLabel, JToolBar result)
      {
      }

    @Override
    public void addToolbarItem(AbstractUIAction action, String cuaLabel, JToolBar result, ButtonGroup group)
      {
      }

    /**
     * The three menu overloads all add nothing and return null, whatever index or group is passed.
     */
    @Override
    public JMenuItem addMenuItem(AbstractUIAction action, Object parameter, String cuaLabel,
                                 Container result)
      {
        return null;
      }

    @Override
    public JMenuItem addMenuItem(AbstractUIAction action, Object parameter, String cuaLabel,
                                 Container result, int index)
      {
        return null;
      }

    @Override
    public JMenuItem addMenuItem(AbstractUIAction action, Object parameter, String cuaLabel,
                                 Container result, ButtonGroup group)
      {
        return null;
      }
    
  }
