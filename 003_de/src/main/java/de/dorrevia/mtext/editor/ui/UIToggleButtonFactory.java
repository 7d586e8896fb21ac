package de.dorrevia.mtext.editor.ui;

import java.awt.Container;
import java.awt.event.ComponentListener;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Factory for toggle buttons allowing to share the button between multiple
 * actions
 */
public class UIToggleButtonFactory extends UIFactory {

	/**
	 * toggle button which is managed by this factory
	 */
	private JToggleButton mToggleButton;

	/**
	 * Constructor
	 * 
	 * @param localizator localizator to use
	 * @param swingWindowProxy proxy working with the window
	 * @param swingListeners collector for listeners
	 * @param hideToolbarListener listener for hiding the toolbars
	 * @param cuaMapId Cua map id to use if the factory is not immediately processed
	 */
	public UIToggleButtonFactory(final Localizator localizator,
			final SwingWindowProxy swingWindowProxy,
			final SwingListenerCollector swingListeners,
			final ComponentListener hideToolbarListener, final int cuaMapId) {
		super(localizator, swingWindowProxy, swingListeners, hideToolbarListener, cuaMapId);
	}

	/**
	 * Constructor
	 * 
	 * @param localizator localizator to use
	 * @param swingWindowProxy proxy working with window
	 * @param swingListeners collector for listeners
	 * @param hideToolbarListener listener for hiding the toolbars
	 * @param cuaMapId cua map id to use if the factory is not immediately processed
	 * @param toggleButton toggle button to be managed by the factory
	 */
	public UIToggleButtonFactory(final Localizator localizator,
			final SwingWindowProxy swingWindowProxy,
			final SwingListenerCollector swingListeners,
			final ComponentListener hideToolbarListener, final int cuaMapId,
			final JToggleButton toggleButton) {
		super(localizator, swingWindowProxy, swingListeners, hideToolbarListener, cuaMapId);

		mToggleButton = toggleButton;
	}

	/**
	 * Add a toggle button to the given toolbar for the given action
	 * 
	 * @param action action to use
	 * @param cuaLabel label of entered handler
	 * @param toolbar toolbar to add button to
	 */
	void addToggleToolbarButton(final AbstractUIAction action, final String cuaLabel,
			final JToolBar toolbar) {
		final JToggleButton buttonAdded = SwingUtil.setupToolTogglebutton(mSwingListeners,
				getAction(action));

		mSwingListeners.setupComponentListener(buttonAdded, mHideToolbarListener);

		toolbar.add(buttonAdded);

		// The CUA map is filled only after the button is on the toolbar, so a registered label
		// always has a visible button.
		AbstractCuaMap.addButton(getCuaMapId(), cuaLabel, action);
	}

	/**
	 * Add a toggle button to the given toolbar for the given action<br>
	 * This method should not be called if this instance manages a toggle button.
	 * 
	 * @param action action to use
	 * @param cuaLabel label of entered handler
	 * @param toolbar toolbar to add button to
	 * @param buttonGroup button group to add button to
	 */
	void addToggleToolbarButton(final AbstractUIAction action, final String cuaLabel,
			final JToolBar toolbar, final ButtonGroup buttonGroup) {
		final JToggleButton buttonAdded = SwingUtil.setupToolTogglebutton(mSwingListeners,
				getAction(action));

		mSwingListeners.setupComponentListener(buttonAdded, mHideToolbarListener);

		toolbar.add(buttonAdded);
		// The button is added to the toolbar first and then grouped, so only one button of the
		// group can be selected. Grouping does not change its place in the toolbar.
		buttonGroup.add(buttonAdded);

		AbstractCuaMap.addButton(getCuaMapId(), cuaLabel, action);
	}

	/**
	 * Add a toggle button to the given toolbar for the given action
	 * 
	 * @param action action to use
	 * @param parameter parameter to use with action
	 * @param cuaLabel label of entered handler
	 * @param toolbar toolbar to add button to
	 * @param position index where to insert the button
	 */
	void addToggleToolbarButton(final AbstractUIAction action, final Object parameter,
			final String cuaLabel, final JToolBar toolbar, final int position) {
		final JToggleButton buttonAdded = SwingUtil.setupToolTogglebutton(mSwingListeners,
				getAction(action, parameter));

		mSwingListeners.setupComponentListener(buttonAdded, mHideToolbarListener);

		toolbar.add(buttonAdded, position);

		// The parameter is registered as well, so that buttons for the same action with different
		// parameters stay apart.
		AbstractCuaMap.addButton(getCuaMapId(), cuaLabel, action, parameter);
	}

	/**
	 * Add a item to a toolbar
	 * 
	 * @param action action to be used
	 * @param parameter parameter for action
	 * @param cuaLabel label to be used for cua
	 * @param toolbar toolbar to add button to
	 */
	@Override
	public void addToolbarItem(final AbstractUIAction action, final Object parameter,
			final String cuaLabel, final JToolBar toolbar) {
		addToolbarItem(action, parameter, cuaLabel, toolbar, -1);
	}

	/**
	 * Add a item to a toolbar
	 * 
	 * @param action action to be used
	 * @param parameter parameter for action
	 * @param cuaLabel label to be used for cua
	 * @param toolbar toolbar to add button to
	 * @param position position to insert button before
	 */
	@Override
	public void addToolbarItem(final AbstractUIAction action, final Object parameter,
			final String cuaLabel, final JToolBar toolbar, final int position) {
		// Two modes: without a shared button each action gets its own new toggle button; with one,
		// the shared button is placed and the action is only registered with the CUA map. A
		// position of -1 appends at the end of the toolbar.
		if (mToggleButton == null) {
			addToggleToolbarButton(action, parameter, cuaLabel, toolbar, position);
		} else {
			// AWT lets a component have only one parent, so adding the shared button to a second
			// toolbar takes it out of the first one.
			toolbar.add(mToggleButton, position);

			AbstractCuaMap.add(getCuaMapId(), cuaLabel, action);
		}
	}

	/**
	 * Add a item to a toolbar
	 * 
	 * @param action action to be used
	 * @param cuaLabel label to be used for cua
	 * @param toolbar toolbar to add button to
	 */
	@Override
	public void addToolbarItem(final AbstractUIAction action, final String cuaLabel,
			final JToolBar toolbar) {
		if (mToggleButton == null) {
			addToggleToolbarButton(action, cuaLabel, toolbar);
		} else {
			toolbar.add(mToggleButton);

			AbstractCuaMap.add(getCuaMapId(), cuaLabel, action);
		}
	}

	/**
	 * Add a item to a toolbar, registers it in the given button group
	 * 
	 * @param action action to be used
	 * @param cuaLabel label to be used for cua
	 * @param toolbar toolbar to add button to
	 * @param buttonGroup group to register button
	 */
	@Override
	public void addToolbarItem(final AbstractUIAction action, final String cuaLabel,
			final JToolBar toolbar, final ButtonGroup buttonGroup) {
		// With a shared button the button group is ignored. Without one, the group is passed on
		// unchecked and must not be null.
		if (mToggleButton == null) {
			addToggleToolbarButton(action, cuaLabel, toolbar, buttonGroup);
		} else {
			toolbar.add(mToggleButton);

			AbstractCuaMap.add(getCuaMapId(), cuaLabel, action);
		}
	}

	/**
	 * Add a item to a menu
	 * 
	 * @param action action to use
	 * @param parameter parameter to use
	 * @param cuaLabel label to use for cua
	 * @param container menu (or popup menu) to add menu item to
	 */
	@Override
	public JMenuItem addMenuItem(final AbstractUIAction action, final Object parameter,
			final String cuaLabel, final Container container) {
		return addMenuItem(action, parameter, cuaLabel, container, -1);
	}

	/**
	 * Add a item to a menu
	 * 
	 * @param action action to use
	 * @param parameter parameter to use
	 * @param cuaLabel label to use for cua
	 * @param container menu (or popup menu) to add menu item to
	 * @param position position where to add the item to
	 */
	@Override
	public JMenuItem addMenuItem(final AbstractUIAction action, final Object parameter,
			final String cuaLabel, final Container container, final int position) {
		// A null parameter picks the action lookup without a parameter; any other value gets its
		// own parameterised action.
		final Action realAction = (parameter == null) ? getAction(action) : getAction(action,
				parameter);
		// If no action is found, nothing is added and nothing is registered in the CUA map;
		// callers must handle a null result.
		if (realAction == null) {
			return null;
		}

		// The cast works because Container.add returns the component it was given, which here is
		// the new toggle menu item.
		final JMenuItem menuItem = (JMenuItem) container.add(SwingUtil.setupToggleMenuItem(
				mSwingListeners, realAction, ActionDependentComponents.MENUS), position);

		AbstractCuaMap.addMenu(getCuaMapId(), cuaLabel, action, parameter);

		return menuItem;
	}

	/**
	 * Add a item to a menu
	 * 
	 * @param action action to use
	 * @param parameter parameter to use
	 * @param cuaLabel label to use for cua
	 * @param container menu (or popup menu) to add menu item to
	 * @param buttonGroup group to register menu item to
	 */
	@Override
	public JMenuItem addMenuItem(final AbstractUIAction action, final Object parameter,
			final String cuaLabel, final Container container, final ButtonGroup buttonGroup) {
		final Action realAction = (parameter == null) ? getAction(action) : getAction(action,
				parameter);
		if (realAction == null) {
			return null;
		}

		final JMenuItem menuItem = (JMenuItem) container.add(SwingUtil.setupToggleMenuItem(
				mSwingListeners, realAction, ActionDependentComponents.MENUS));
		// Unlike the toolbar variant, a null group is allowed here and the item then stays
		// ungrouped.
		if (buttonGroup != null) {
			buttonGroup.add(menuItem);
		}

		AbstractCuaMap.addMenu(getCuaMapId(), cuaLabel, action, parameter);

		return menuItem;
	}
}
