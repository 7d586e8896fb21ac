package de.dorrevia.mtext.editor.ui;

import java.awt.Container;
import java.awt.event.ComponentListener;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

/**
 * The shared base for factories that place action-backed buttons on JToolBars and menu items into
 * AWT containers. The constructor stores a localizer, a window proxy, a listener collector, a
 * toolbar-hide listener and a CUA map id, and subclasses read these through the protected fields
 * or the getters. Actions are looked up through the proxy. Subclasses supply the add methods,
 * which come in overloads with or without a parameter, an insertion index or a ButtonGroup.
 * UINullFactory implements them all as no-ops.
 */
public abstract class UIFactory
  {
    /**
     * Has no getter, so only subclasses read it.
     */
    protected final Localizator            mLocalizator;

    /**
     * May be null; the one-argument getAction checks for that case.
     */
    protected final SwingWindowProxy       mProxy;

    /**
     * Returned unchanged by getSwingListeners.
     */
    protected final SwingListenerCollector mSwingListeners;

    /**
     * Returned unchanged by getHideToolbarListener.
     */
    protected final ComponentListener      mHideToolbarListener;

    /**
     * A plain int that is fixed at construction and returned by getCuaMapId.
     */
    protected final int                    mCuaMapId;

    //===========================================================================================
    public UIFactory(Localizator localizator, SwingWindowProxy proxy,
        SwingListenerCollector listeners, ComponentListener hideToolbarListener, int cuaMapId)
      {
        super();
        mLocalizator = localizator;
        mProxy = proxy;
        mSwingListeners = listeners;
        mHideToolbarListener = hideToolbarListener;
        mCuaMapId = cuaMapId;
      }

    //===========================================================================================
    public SwingWindowProxy getProxy()
      {
        return mProxy;
      }

    //===========================================================================================
    public SwingListenerCollector getSwingListeners()
      {
        return mSwingListeners;
      }

    //===========================================================================================
    public ComponentListener getHideToolbarListener()
      {
        return mHideToolbarListener;
      }
    
    //===========================================================================================
    public int getCuaMapId()
      {
        return mCuaMapId;
      }
    
    //===========================================================================================
    protected Action getAction(AbstractUIAction action)
    {
      // Gives null when no proxy was supplied. Otherwise the proxy resolves the action into a
      // Swing Action.
      return mProxy == null ? null : mProxy.getAction(action);
    }

    //===========================================================================================
    protected Action getAction(AbstractUIAction action, Object parameter)
    {
      // Passes the parameter to the proxy's parameterised lookup.
      return mProxy.getAction(action, parameter);
    }

    //===========================================================================================
    public abstract void addToolbarItem(AbstractUIAction action, Object parameter, String cuaLabel,
                                        JToolBar result);

    //===========================================================================================
    public abstract void addToolbarItem(AbstractUIAction action, Object parameter, String cuaLabel,
                                        JToolBar result, int index);

    //===========================================================================================
    public abstract void addToolbarItem(AbstractUIAction action, String cuaLabel, final JToolBar result);

    //===========================================================================================
    public abstract void addToolbarItem(AbstractUIAction action, String cuaLabel, final JToolBar result, 
                                        ButtonGroup group);

    //===========================================================================================
    public abstract JMenuItem addMenuItem(AbstractUIAction action, Object parameter, String cuaLabel,
                                      final Container result);

    //===========================================================================================
    public abstract JMenuItem addMenuItem(AbstractUIAction action, Object parameter, String cuaLabel,
        final Container result, int index);

    //===========================================================================================
    public abstract JMenuItem addMenuItem(AbstractUIAction action, Object parameter, String cuaLabel,
                                          final Container result, ButtonGroup group);

  }
