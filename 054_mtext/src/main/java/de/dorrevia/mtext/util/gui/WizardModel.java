package de.dorrevia.mtext.util.gui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

/**
 * Model class used by the wizard.
 * 
 * The model encapsulates the <i>state</i> of the wizard.
 */
public class WizardModel {
	/**
	 * <i>Property change</i> command which is fired when the <i>current</i>
	 * panel descriptor changes.
	 * 
	 * The event object returns the old and the new panel descriptor via
	 * {@link java.beans.PropertyChangeEvent#getOldValue()} and
	 * {@link java.beans.PropertyChangeEvent#getNewValue()}.
	 */
	public static final String CURRENT_PANEL_DESCRIPTOR_PROPERTY = "currentPanelDescriptorProperty";

	/**
	 * <i>Property change</i> command which makes the wizard update its
	 * controls, e.g. after values of a panel have changed.
	 */
	public static final String PANEL_VALUES_PROPERTY = "panelValuesProperty";

	/**
	 * <i>Property change</i> command which is fired when the Wizard should
	 * process the <i>Next/Finish</i> button action, i.e. call the appropriate
	 * <i>action handling method</i> of the controller.
	 */
	public static final String CONTROL_NEXT_OR_FINISH = "performNextOrFinish";

	/**
	 * Collection containing all panels used by the wizard.
	 * 
	 * Map has the following layout:
	 * <ul>
	 * 	<li><b>Map Key</b>: identifier of a wizard panel</li>
	 * 	<li><b>Map Value</b>: {@link WizardPanelDescriptor} instance</li>
	 * </ul>
	 */
	private HashMap<Object, WizardPanelDescriptor> mDescriptorsMap = new HashMap<Object, WizardPanelDescriptor>();

	/** The <code>WizardPanelDescriptor</code> associated with the currently
	 * visible panel. 
	 */
	private WizardPanelDescriptor mCurrentPanelDescriptor;

	/**
	 * Manages property change listeners and fires property change events. An
	 * instance of {@link PropertyChangeSupport} to manage listeners
	 * and fire property change events. 
	 */
	private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Package-private constructor.
	 */
	WizardModel() {
	}

	//
	// Model methods used to get/manage panels
	//
	/**
	 * Adds a {@link WizardPanelDescriptor} for later display and registers it
	 * as property change listener.
	 * 
	 * @param descriptor the descriptor of the wizard page being registered.
	 */
	public void registerPanel(WizardPanelDescriptor descriptor) {
		// The map is keyed by the descriptor's id, so a second descriptor with the same id
		// replaces the first. The descriptor also becomes a listener, which is how it receives
		// controlLost() and controlGained().
		WizardPanelDescriptor oldDescriptor = mDescriptorsMap.put(descriptor.getId(), descriptor);
		if (oldDescriptor != null) {
			removePropertyChangeListener(oldDescriptor);
		}
		addPropertyChangeListener(descriptor);
	}

	/**
	 * Gets the {@link WizardPanelDescriptor} that has previously been registered
	 * using {@link WizardModel#registerPanel(WizardPanelDescriptor)} and has the
	 * specified <i>id</i>.
	 * 
	 * @param id the <i>id</i> of a registered <code>
	 *          {@link WizardPanelDescriptor}</code>.
	 * @return the descriptor instance which has previously been registered
	 * 			or <code>null</code> if no panel with the specified <i>id</i>
	 * 			has been registered yet.
	 */
	public WizardPanelDescriptor getPanel(Object id) {
		return mDescriptorsMap.get(id);
	}

	/**
	 * Unregisters the {@link WizardPanelDescriptor} that has previously been
	 * registered using {@link WizardModel#registerPanel(WizardPanelDescriptor)}
	 * and has the specified <i>id</i>. Once unregistered cannot be set to the
	 * <i>current</i> panel which means it cannot be displayed.
	 * Although it is unregistered it is not removed from the {@link Wizard}.
	 * 
	 * This method returns the panel that was removed from the model.
	 * 
	 * @param id the <i>id</i> of the {@link WizardPanelDescriptor} to unregister. 
	 * @return the {@link WizardPanelDescriptor} that was unregistered with the <code>id</code> supplied or null if no panel was found.
	 * 
	 */
	public WizardPanelDescriptor unregisterPanel(Object id) {
		// The map entry is removed and the descriptor is no longer a listener of the model, but its
		// panel stays in the wizard.
		WizardPanelDescriptor removed = mDescriptorsMap.remove(id);
		if (removed != null) {
			removePropertyChangeListener(removed);
		}
		return removed;
	}

	/**
	 * Gets the <i>result</i> of the {@link WizardPanelDescriptor} that has
	 * previously been registered using
	 * {@link WizardModel#registerPanel(WizardPanelDescriptor)} and has the
	 * specified <i>id</i>.
	 * 
	 * @param id the <i>id</i> of a registered
	 *          {@link WizardPanelDescriptor}.
	 * @return the <i>result</i> returned by
	 * 			{@link WizardPanelDescriptor#getResult()} or <code>null</code>
	 * 			when no panel with the specified <i>id</i> has been registered
	 * 			yet.
	 */
	public IWizardPanelResult getPanelResult(Object id) {
		WizardPanelDescriptor panel = getPanel(id);

		if (panel != null) {
			return panel.getResult();
		}

		return null;
	}

	/**
	 * Sets the <i>current</i> wizard panel.
	 * 
	 * @param id the wizard panel ID.
	 * @return <code>true</code> if operation was successful.
	 * @throws WizardPanelNotFoundException when panel has not been added
	 *           yet.
	 */
	boolean setCurrentPanel(Object id) {
		// An unknown id throws before anything changes, so the current panel stays as it was.
		WizardPanelDescriptor newDescriptor = mDescriptorsMap.get(id);
		if (newDescriptor == null) {
			throw new WizardPanelNotFoundException();
		}

		WizardPanelDescriptor oldDescriptor = mCurrentPanelDescriptor;
		mCurrentPanelDescriptor = newDescriptor;

		// Selecting the panel that is already current fires nothing; the comparison is by
		// reference.
		if (oldDescriptor != newDescriptor) {
			firePropertyChange(CURRENT_PANEL_DESCRIPTOR_PROPERTY, oldDescriptor, newDescriptor);
		}
		// Reached only on success; failure is reported by the exception.
		return true;
	}

	void close() {
		// The new value null makes the current descriptor receive controlLost().
		// mCurrentPanelDescriptor itself is kept, so getCurrentPanel() still returns it
		// afterwards.
		firePropertyChange(CURRENT_PANEL_DESCRIPTOR_PROPERTY, mCurrentPanelDescriptor, null);
	}

	/**
	 * Access to the <i>currently</i> displayed wizard panel.
	 * 
	 * @return the <i>currently</i> displayed wizard panel.
	 */
	public WizardPanelDescriptor getCurrentPanel() {
		return mCurrentPanelDescriptor;
	}

	/**
	 * Adds a <i>property change listener</i> which is called by the wizard when
	 * a <i>property value</i> changes.
	 * 
	 * Please read {@link PropertyChangeSupport#addPropertyChangeListener(
	 * PropertyChangeListener)} for further information.
	 * 
	 * @param listener the <i>property change</i> listener to add.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		mPropertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Removes the specified property change listener because it is no longer
	 * used by anybody.
	 * 
	 * @param listener the listener to remove.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		mPropertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Notifies all registered <i>property change listeners</i> of a change.
	 */
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// PropertyChangeSupport drops the event when the old and new values are equal and
		// non-null. A refresh request such as PANEL_VALUES_PROPERTY therefore needs differing or
		// null values to arrive.
		mPropertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Gets the property change support instance that is used by the wizard.
	 * 
	 * @return the property change support instance that is used by the wizard.
	 */
	public PropertyChangeSupport getPropertyChangeSupport() {
		// This is the same instance the model fires through, so listeners added here receive every
		// event above.
		return mPropertyChangeSupport;
	}
}
