package de.dorrevia.mtext.tonic.workbench.core.property;

import java.util.HashMap;

/**
 * This object holds in memory values for the properties of a Tonic model
 * part.
 */
public class PropertyValues {
	/** Cache for values */
	private final HashMap<Property,Object> mValues = new HashMap<Property,Object>();

	/**
	 * @return the property value to the given property of a Tonic model element
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(Property<T> property) {
		// Unchecked cast. An unset property, and one set to null, both return null. A value of the
		// wrong type fails only at the caller's use.
		return (T)mValues.get(property);
	}

	/**
	 * Set the property value of a Tonic model element
	 * @param property The property to set
	 * @param value The property value
	 */
	public <T> void set(Property<T> property, T value) {
		mValues.put(property, value);
	}
}
