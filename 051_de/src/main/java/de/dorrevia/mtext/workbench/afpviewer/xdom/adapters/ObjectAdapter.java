package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters;

import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

/**
 * Convenience class for an object adapter that implements shared methods for all object adapters. Extends
 * {@link AdapterWithProperties} and also implements the {@link PropertyAggregator} in order to support the same
 * behaviors as the super class.
 * 
 * @param <T> the type of the adapted object
 */
public abstract class ObjectAdapter<T> extends AdapterWithProperties implements PropertyAggregator {

	protected final T mObject;

	public ObjectAdapter(T object) {
		mObject = object;
	}

	@Override
	public void addProperty(Property property) {
		// A property with children but no name and no value is only a container, so its children
		// are flattened into this adapter.
		if (property.hasProperties() && property.getPropertyName() == null && property.getPropertyValue() == null)
			mBuilder.addAllChildren(property);
		else
			mBuilder.add(property);
	}

	@Override
	public abstract String getPropertyName();

	@Override
	public abstract String getPropertyValue();

	@Override
	public boolean addPropertiesToParent() {
		return true;
	}
}
