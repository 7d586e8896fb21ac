/*
 * Binds one style property; createPropertyValue turns a null value into PropertyValues.NO_CHANGE
 * and any other value into a value set holding just that property.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

public abstract class AbstractStyleChange<T, X extends PropertyGroup> implements StyleChangeAction {

	private final Property<T, X> mProperty;

	AbstractStyleChange(Property<T, X> property) {
		mProperty = property;
	}

	protected PropertyValues createPropertyValue(T newValue) {
		PropertyValues result;
		if (newValue == null) {
			result = PropertyValues.NO_CHANGE;
		} else {
			result = PropertyValues.singletonPropertyValues(mProperty, newValue);
		}
		return result;
	}
}
