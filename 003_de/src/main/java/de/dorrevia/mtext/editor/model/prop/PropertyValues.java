package de.dorrevia.mtext.editor.model.prop;

import de.dorrevia.mtext.editor.model.DuplicateParameterException;
import de.dorrevia.mtext.editor.model.MTextFormatException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;

/**
 * container for multiple properties.
 *
 *
 */
public class PropertyValues {

	/**
	 * A provider of actions on property values.
	 */
	public static interface PropertyValueAction {
		/**
		 * Runs some action with the given property value.
		 *
		 * @param value the property value.
		 */
		void run(final PropertyValue value);
	}

	/**
	 * Indicates when a property change listener is going to be invoked.
	 */
	public static enum PropertyChangeStage {
		BEFORE,
		AFTER,
		BOTH
	}

	/**
	 * An entry in the PropertyChangeListener list.
	 */
	private static class PropertyChangeListenerEntry {
		private final Property<?> mProperty;
		private final PropertyChangeListener mListener;
		private final PropertyChangeStage mStage;

		/**
		 * Constructor.
		 *
		 * @param property the property to listen on.
		 * @param listener the property change listener.
		 * @param stage    the stage when listener should be invoked.
		 */
		private PropertyChangeListenerEntry(final Property<?> property, final PropertyChangeListener listener, final
		PropertyChangeStage stage) {
			mProperty = property;
			mListener = listener;
			mStage = stage;
		}

		/**
		 * @return the property to listen on.
		 */
		Property<?> getProperty() {
			return mProperty;
		}

		/**
		 * @return the property change listener.
		 */
		PropertyChangeListener getListener() {
			return mListener;
		}

		/**
		 * @return the stage when listener should be invoked.
		 */
		public PropertyChangeStage getStage() {
			return mStage;
		}
	}

	/**
	 * list of property listeners.
	 */
	private List<PropertyChangeListenerEntry> mListeners = new ArrayList<PropertyChangeListenerEntry>();

	/**
	 * values of this group. Indexed by categories, than by the identifier of the property.
	 */
	private EnumMap<PropertyCategory, List<PropertyValue<?>>> mValues;

	/**
	 * a list of parent values containing values also evaluated in getting property values.
	 */
	private final List<PropertyValues> mParents;

	/**
	 * context provider instance.
	 */
	private PropertyValueContextProvider mContextProvider;

	/**
	 * count the number of stopNotifying calls.
	 */
	private int mNotifyingStopped;

	/**
	 * modified flag.
	 */
	private boolean mModified;

	/**
	 * constructor.
	 *
	 * @param parents parent values also evaluated in getting property values.
	 */
	public PropertyValues(final PropertyValues... parents) {
		// Without parents this stays null rather than an empty list, and getFromParents checks for
		// that.
		mParents = parents.length == 0 ? null : Arrays.asList(parents);
	}

	public List<PropertyValues> getParents() {
		return mParents;
	}

	/**
	 * internal method to get single list with properties of given category.
	 *
	 * @param category property category.
	 * @return list of properties of given category.
	 */
	private List<PropertyValue<?>> getList(final PropertyCategory category) {
		return mValues.get(category);
	}

	/**
	 * @return the property value object associated with given property. Returns {@code null} if not set.
	 */
	public <T> PropertyValue<T> getLocal(final Property<T> property) {
		if (mValues == null) {
			return null;
		}
		final List<PropertyValue<?>> list = getList(property.getCategory());
		int ident = property.getIdent();
		// A list only grows up to the highest ident set so far, so a shorter list means the
		// property is unset.
		return list != null && list.size() > ident ? (PropertyValue<T>) list.get(ident) : null;
	}

	/**
	 * @return returns true, if the object does not contain any values.
	 */
	public boolean isEmpty() {
		if (mValues == null) {
			return true;
		}
		// Slots cleared by remove or resetAll stay in the list as null and do not count.
		for (final List<PropertyValue<?>> list : mValues.values()) {
			for (final PropertyValue<?> value : list) {
				if (value != null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @return the property value object associated with given property, also looked up in parents. Returns
	 * {@code null} if not set.
	 */
	public <T> PropertyValue<T> get(final Property<T> property) {
		PropertyValue<T> propertyValue = getLocal(property);
		if (propertyValue == null) {
			propertyValue = getFromParents(property);
		}
		return propertyValue;
	}

	/**
	 * Get value of given property from parent instances.
	 *
	 * @param property the property to get value of.
	 * @param <T>      the property type.
	 * @return the property value if set in parent instances.
	 */
	private <T> PropertyValue<T> getFromParents(final Property<T> property) {
		// Lookup is breadth first: every direct parent is checked locally before any grandparent,
		// and the first hit wins. Example: with parents A and B, a value set locally in B beats
		// one set in A's own parent.
		PropertyValue<T> propertyValue = null;
		if (mParents != null) {
			for (final PropertyValues parent : mParents) {
				if ((propertyValue = parent.getLocal(property)) != null) {
					return propertyValue;
				}
			}
			for (final PropertyValues parent : mParents) {
				if ((propertyValue = parent.getFromParents(property)) != null) {
					return propertyValue;
				}
			}
		}
		return null;
	}

	/**
	 * get property value and if null return default value of property. Use this method if it is valid to return
	 * default value of property if not set.
	 *
	 * @param property property to get value of.
	 * @return value of property.
	 */
	public <T> T getValue(final Property<T> property) {
		final PropertyValue<T> propertyValue = get(property);
		return propertyValue == null ? property.getDefaultValue() : propertyValue.getValue();
	}

	/**
	 * With useDefault false this returns null when nothing in the parent chain sets the property.
	 */
	public <T> T getValue(final Property<T> property, boolean useDefault) {
		final PropertyValue<T> propertyValue = get(property);
		if (useDefault) {
			return propertyValue == null ? property.getDefaultValue() : propertyValue.getValue();
		} else {
			return propertyValue == null ? null : propertyValue.getValue();
		}
	}

	/**
	 * sets property value of given property.
	 *
	 * @param property            property type.
	 * @param value               property value.
	 * @param propertyMustNotBeSet set to true if you consciously expect the property not to be set and throw a {@link
	 *                             de.dorrevia.mtext.editor.model.DuplicateParameterException} otherwise. This is mainly useful for parsing.
	 */
	public <T> void setValue(final Property<T> property, final T value, boolean propertyMustNotBeSet) throws
			MTextFormatException {
		if (propertyMustNotBeSet) {
			// The duplicate check uses get, so a value set only in a parent also throws. The
			// exception is raised before any listener fires.
			final PropertyValue<T> currentValue = get(property);
			if (currentValue != null) {
				throw new DuplicateParameterException(property.getName());
			}
		}
		PropertyValue<T> propertyValue = createPropertyValue(property, value);
		set(property, propertyValue);
	}

	/**
	 * Sets property value of given property. Use this method if you don't need checking for duplicate property
	 * assignment, e.g. when you know you construct a new empty {@link PropertyValues} object. Otherwise, the duplicate
	 * check could degrade performance.
	 */
	public <T> void setValue(final Property<T> property, final T value) {
		setValue(property, value, false);
	}

	/**
	 * Creates a new property value associated with this property instance.
	 *
	 * @param property property type.
	 * @param value    property value.
	 * @return the newly created property value.
	 */
	protected <T> PropertyValue<T> createPropertyValue(final Property<T> property, final T value) {
		PropertyValue<T> result = property.createValue(value);
		if (mContextProvider != null) {
			result.setContext(mContextProvider.getContext());
		}
		return result;
	}

	/**
	 * sets property value of given property.
	 *
	 * @param property      property type.
	 * @param propertyValue property value object.
	 */
	public <T> void set(final Property<T> property, PropertyValue<T> propertyValue) {
		// check for event listener
		firePropertyChange(property, propertyValue, PropertyChangeStage.BEFORE);

		// set value
		ensureValues();
		// The BEFORE event has already fired, so listeners saw the old state before this slot
		// changes.
		PropertyCategory category = property.getCategory();
		List<PropertyValue<?>> list = getList(category);
		if (list == null) {
			// Capacity is the category size, so padding up to any ident in the category needs no
			// growth.
			list = new ArrayList<PropertyValue<?>>(category.getCount());
			mValues.put(category, list);
		}
		int index = property.getIdent();
		// Pad with null slots so that the ident is a valid index. Example: ident 3 in an empty
		// list adds four nulls.
		while (index >= list.size()) {
			list.add(null);
		}
		list.set(index, propertyValue);
		firePropertyChange(property, propertyValue, PropertyChangeStage.AFTER);
	}

	/**
	 * @return true, if property was set. Attention: It does not return the default value of the property if it was not
	 * set explicitely!
	 */
	public boolean isSet(final Property<?> property) {
		// Checks only local values and ignores parents, unlike get.
		if (getLocal(property) != null) {
			return true;
		}
		return false;
	}

	/**
	 * internal method to ensure object is in well initialized state.
	 */
	private void ensureValues() {
		if (mValues == null) {
			mValues = new EnumMap<PropertyCategory, List<PropertyValue<?>>>(PropertyCategory.class);
		}
	}

	/**
	 * add listener object that watches for property changes.
	 *
	 * @param watchedProperty property to watch for. Use {@code null} to wathc all properties.
	 * @param listener        the change listener.
	 * @param stage           specifies when the listener should be invoked.
	 */
	public void addPropertyChangeListener(final Property<?> watchedProperty, PropertyChangeListener listener,
	                                      PropertyChangeStage stage) {
		if (mListeners == null) {
			mListeners = new ArrayList<PropertyChangeListenerEntry>();
		}
		mListeners.add(new PropertyChangeListenerEntry(watchedProperty, listener, stage));
	}

	/**
	 * add listener object that watches for property changes of all properties.
	 *
	 * @param listener the change listener.
	 * @param stage    specifies when the listener should be invoked.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener, PropertyChangeStage stage) {
		addPropertyChangeListener(null, listener, stage);
	}

	/**
	 * add listener object that watches for property changes of all properties.
	 *
	 * @param listener the change listener.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		addPropertyChangeListener(null, listener, PropertyChangeStage.BOTH);
	}

	/**
	 * removes a property change listener from list.
	 *
	 * @param listener the change listener.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (mListeners != null) {
			Iterator<PropertyChangeListenerEntry> it = mListeners.iterator();
			while (it.hasNext()) {
				final PropertyChangeListenerEntry next = it.next();
				// Compares by reference and removes every entry of this listener, whatever its
				// property or stage.
				if (next.getListener() == listener) {
					it.remove();
				}
			}
		}
	}

	/**
	 * internal method to fire generic property change events.
	 *
	 * @param changedProperty the changed property.
	 * @param newValue        the new property value.
	 * @param stage           the stage of the change.
	 */
	private <T> void firePropertyChange(final Property<T> changedProperty, PropertyValue<T> newValue,
	                                    PropertyChangeStage stage) {
		if (isNotifying()) {
			// The size is taken once, so a listener added during dispatch is not called for this
			// change.
			List<PropertyChangeListenerEntry> listeners = new ArrayList<PropertyChangeListenerEntry>(mListeners);
			int cnt = listeners.size();
			for (int i = 0; i < cnt; i++) {
				PropertyChangeListenerEntry entry = listeners.get(i);
				Property<?> property = entry.getProperty();
				PropertyChangeStage listenerStage = entry.getStage();
				// A null watched property matches every change; otherwise properties are compared
				// by reference.
				if (property == null || property == changedProperty) {
					if (listenerStage == PropertyChangeStage.BOTH || stage == listenerStage) {
						entry.getListener().propertyChanged(changedProperty, newValue);
					}
				}
			}
		}
		// Marks the object modified even while notifying is stopped.
		if (stage == PropertyChangeStage.AFTER) {
			mModified = true;
		}
	}

	/**
	 * Runs action on each property value that is set.
	 *
	 * @param action the action to execute.
	 */
	public void each(final PropertyValueAction action) {
		if (mValues != null) {
			// Visits values in enum order, then in ident order, so writer output follows that
			// order.
			for (PropertyCategory category : PropertyCategory.values()) {
				List<PropertyValue<?>> list = getList(category);
				if (list != null) {
					for (PropertyValue<?> propertyValue : list) {
						if (propertyValue != null) {
							action.run(propertyValue);
						}
					}
				}
			}
		}
	}

	/**
	 * @return a filled copy of this PropertyValues object.
	 */
	public PropertyValues getCopy() {
		// The copy shares the PropertyValue instances and takes only properties flagged as clone.
		// Parents, listeners and context provider are not carried over.
		final PropertyValues result = new PropertyValues();
		each(new PropertyValueAction() {
			@Override
			public void run(final PropertyValue value) {
				if (value.getProperty().isClone()) {
					result.set(value.getProperty(), value);
				}
			}
		});
		return result;
	}

	/**
	 * sets the content of this values object from another one. This is typically used to push previous state after
	 * dialog returns with OK button.
	 *
	 * @param values new content of this values object.
	 */
	public void setFrom(final PropertyValues values) {
		values.each(new PropertyValueAction() {
			@Override
			public void run(final PropertyValue value) {
				// Shares the same PropertyValue instances and fires listeners for each one. Null
				// slots are skipped, so values set here but unset in the source remain.
				PropertyValues.this.set(value.getProperty(), value);
			}
		});
	}

	/**
	 * determines elements in given value object, which are not equal in this object and sets them in this object.
	 *
	 * @param values new values of this object.
	 */
	public void updateFrom(final PropertyValues values) {
		values.each(new PropertyValueAction() {
			@Override
			public void run(final PropertyValue value) {
				// Looks through parents as well. Equal values are skipped and fire no event, but a
				// current null is always replaced.
				PropertyValue current = PropertyValues.this.get(value.getProperty());
				if (current == null || (current.getValue() == null || !current.getValue().equals(value.getValue()))) {
					PropertyValues.this.set(value.getProperty(), value);
				}
			}
		});
	}

	/**
	 * Instead of setting {@link PropertyValue} objects, set only values from another PropertyValues object. This is
	 * useful if you want to create new instances.
	 *
	 * @param values another PropertyValues object to get values from.
	 */
	public void setValuesFrom(final PropertyValues values) {
		values.each(new PropertyValueAction() {
			@Override
			public void run(final PropertyValue value) {
				// Creates new PropertyValue objects, so their context, and with it isFromModel,
				// comes from this object's provider.
				setValue(value.getProperty(), value.getValue());
			}
		});
	}

	@Override
	public PropertyValues clone() {
		// Unlike getCopy, this copies every property regardless of its clone flag, and the result
		// has no parents.
		final PropertyValues result = new PropertyValues();
		result.setFrom(this);
		return result;
	}

	/**
	 * resets the values of given property values instance.
	 *
	 * @param propertyValues property values to reset.
	 */
	public void resetAll(final PropertyValues propertyValues) {
		propertyValues.each(new PropertyValueAction() {
			@Override
			public void run(final PropertyValue value) {
				// Stores a null slot rather than removing the entry, and listeners receive null as
				// the new value.
				PropertyValues.this.set(value.getProperty(), null);
			}
		});
	}

	/**
	 * @return the property value context provider instance.
	 */
	public PropertyValueContextProvider getContextProvider() {
		return mContextProvider;
	}

	/**
	 * Set a new property value context provider.
	 *
	 * @param contextProvider the property value context provider.
	 */
	public void setContextProvider(PropertyValueContextProvider contextProvider) {
		mContextProvider = contextProvider;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		new PropertyValuesWriter(true).write(result, this);
		return result.toString();
	}

	/**
	 * stops notifying property change listeners. This is typically useful if we change multiple properties.
	 */
	public void stopNotifying() {
		// Calls nest: each stopNotifying needs a matching startNotifying before listeners run
		// again.
		mNotifyingStopped++;
	}

	/**
	 * start notifying property change listeners.
	 */
	public void startNotifying() {
		// Extra start calls are ignored, so the counter never goes below zero.
		if (mNotifyingStopped > 0) {
			mNotifyingStopped--;
		}
	}

	/**
	 * @return true, if property change listeners are currently invoked.
	 */
	public boolean isNotifying() {
		if (mNotifyingStopped == 0) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if property values has been set or changed.
	 */
	public boolean isModified() {
		return mModified;
	}

	/**
	 * Reset modified flag to false.
	 */
	public void resetModified() {
		mModified = false;
	}

	/**
	 * Removes the given property from the PropertyValues.
	 *
	 * @param property the property to remove.
	 */
	public void remove(Property property) {
		// Events fire and the modified flag is set even when nothing is set. The value passed to
		// listeners may come from a parent.
		PropertyValue value = get(property);

		// notify listeners
		firePropertyChange(property, value, PropertyChangeStage.BEFORE);

		// remove element
		if (mValues != null) {
			if (value != null) {
				PropertyCategory category = property.getCategory();
				List<PropertyValue<?>> list = getList(category);
				int index = property.getIdent();
				// the value may come from a parent, so the local list can be shorter
				if (list != null && index < list.size()) {
					list.set(index, null);
				}
			}
		}

		// notify callback listeners
		firePropertyChange(property, value, PropertyChangeStage.AFTER);
	}
}
