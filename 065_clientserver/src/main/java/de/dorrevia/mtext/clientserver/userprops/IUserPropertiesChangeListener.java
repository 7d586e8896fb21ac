package de.dorrevia.mtext.clientserver.userprops;

/**
 * Listener which informs about changed of a UserProperties object.
 *
 */
public interface IUserPropertiesChangeListener {
	
	/**
	 * 
	 * @param sender
	 * @param prop
	 * @param oldValue  TODO: clarify whether null might be an indicator for a modification
	 * @param newValue
	 */
	public void propertyChanged(Object sender, UserProperty<?> prop, Object oldValue, Object newValue);
	
	/**
	 * callback, when a property of a KeyBasedValue was changed.
	 * 
	 * @param sender
	 * @param prop
	 * @param key
	 * @param oldValue
	 * @param newValue
	 */
    public void KeyBasedPropertyChanged(Object sender, UserProperty<?> prop, Object key, Object oldValue, Object newValue);

	/**
	 * callback, when a key based property is removed from the property.
	 * 
	 * @param sender
	 * @param prop
	 * @param key
	 * @param value
	 */
	public void KeyBasedPropertyRemoved(Object sender, UserProperty<?> prop, Object key, Object value);
	
	/**
	 * A new key based property is added to the property.
	 * 
	 * @param sender
	 * @param prop
	 * @param key
	 * @param value
	 */
	public void KeyBasedPropertyAdded(Object sender, UserProperty<?> prop, Object key, Object value);
}
