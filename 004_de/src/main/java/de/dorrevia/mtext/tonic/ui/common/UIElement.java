/*
 * Base for user-interface elements that keep typed properties in a map keyed by Property objects
 * and notify registered listeners when a value changes. The typed getters and setters cast through
 * the Property type parameter, and convenience accessors derive visibility and optionality from
 * the same map. Because Property defines neither equals nor hashCode, keys match by identity, so
 * only the shared constants, or the same Property instance, find a stored value.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UIElement {

	public static final Property<Boolean>	OPTIONAL				= new Property<Boolean>("OPTIONAL");
	public static final Property<Boolean>	VISIBLE					= new Property<Boolean>("VISIBLE");
	public static final Property<Boolean>	PERMANENTLY_HIDDEN		= new Property<Boolean>("PERMANENTLY_HIDDEN");
	public static final Property<String>	NAME					= new Property<String>("NAME");
	
	private final Map<Property,Object>		mProperties;
	/**
	 * Created on the first listener added, so an element with none has no list.
	 */
	private List<PropertyChangeListener>	mPropChangeListeners;
	
	public UIElement() {
		mProperties = new HashMap<Property,Object>();
	}
	
	/**
	 * Null arguments leave the property absent, so getOptional and getName then return null.
	 */
	public UIElement(Boolean optional, String name) {
		this();
		if (optional != null) {
			setProperty(OPTIONAL, optional);
		}
		if (name != null) {
			setProperty(NAME, name);
		}
	}
		
	@SuppressWarnings("unchecked")
	public <T> T getProperty(Property<T> property) {
		return (T) mProperties.get(property);
	}
	
	public <T> T getProperty(Property<T> property, T defaultValue) {
		T value = getProperty(property);
		return value == null ? defaultValue : value;
	}
	
	public <T> void setProperty(Property<T> property, T value) {
		setProperty(property, value, true);
	}

	public <T> void setProperty(Property<T> property, T value, boolean fire) {
		T oldValue = getProperty(property);
		// A value equal to a non-null old value is neither stored nor fired, so setting VISIBLE to
		// false twice fires once; writing null over null still stores and fires.
		if (oldValue == null || oldValue.equals(value) == false) {
			mProperties.put(property, value);
			if (fire) {
				firePropertyChange(property, oldValue, value);
			}
		}
	}
	
	public void setProperties(Map<Property,Object> properties) {
		if (properties != null) {
			// Bypasses both the equality check and the listeners.
			mProperties.putAll(properties);
		}
	}
	
	protected void clearProperty(Property property) {
		mProperties.remove(property);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		if (l != null) {
			if (mPropChangeListeners == null) {
				mPropChangeListeners = new ArrayList<PropertyChangeListener>();
			}
			mPropChangeListeners.add(l);
		}
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		if (mPropChangeListeners != null) {
			mPropChangeListeners.remove(l);
		}
	}

	private <T> void firePropertyChange(Property<T> property, T oldValue, T newValue) {
		if (mPropChangeListeners != null) {
			// Notifying in reverse order lets a listener remove itself during its callback without
			// causing another listener to be skipped.
			for (int i=mPropChangeListeners.size()-1; i >= 0; i--) {
				PropertyChangeListener l = mPropChangeListeners.get(i);
				l.propertyChange(this, property, oldValue, newValue);
			}
		}
	}
	
	public boolean localize(Language language) {
		return false;
	}
	
	public boolean isVisible() {
		Boolean value = getProperty(VISIBLE);
		// An unset VISIBLE counts as visible.
		return value == null ? true : value;
	}
	
	public boolean isHiddenPermanently() {
		return Boolean.TRUE.equals(getProperty(PERMANENTLY_HIDDEN));
	}
	
	public boolean resolveVisible() {
		if (isVisible() && isHiddenPermanently() == false) return true;
		else					  return false;
	}
			
	public boolean isOptional() {
		return Boolean.TRUE.equals(getProperty(OPTIONAL));
	}
	
	@Attribute
	public Boolean getOptional() {
		return getProperty(OPTIONAL);
	}
	
	public String getName() {
		return getProperty(NAME);
	}
	
	public boolean equalProperties(UIElement other) {
		if (other == null) return false;
		// Equal sizes plus a matching value for every key of this element mean both maps hold the
		// same keys with equal values.
		if (mProperties.size() != other.mProperties.size()) return false;
		for (Map.Entry<Property, Object> e : mProperties.entrySet()) {
			Property key = e.getKey();
			Object value = e.getValue();
			Object otherValue = other.mProperties.get(key);
			if (value == null) {
				if (otherValue != null)	return false;
			}
			else {
				if (value.equals(otherValue) == false) return false;
			}
		}
		return true;
	}

	
	public static class Property<T> {
		private final String mName;
		public Property(String name) {
			mName = name;
		}
		String name() {
			return mName;
		}
		@Override
		public String toString() {
			return "Property." + mName;
		}
	}
}
