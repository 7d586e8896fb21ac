/*
 * Shared read-only base for the property sources. Value lookup turns a property id into either its
 * plain value or, when it has children, a new ObjectPropertySource, which is how nested properties
 * are reached. Writing and resetting throw, and no property ever reports as set.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.propertysource;

import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Helper class to convert a property based tree structure to {@link IPropertySource} based trees
 * 
 *
 */
public abstract class Property2PropertySourceConverter implements IPropertySource {

	private static Object resolveValue(Property property) {
		return  property.hasProperties() ? new ObjectPropertySource(property) : property.getPropertyValue();
	}

	@Override
	public Object getPropertyValue(Object id) {
		// Any id that is not a Property fails here with ClassCastException.
		return resolveValue((Property) id);
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		throw new UnsupportedOperationException("not supported");
	}

	@Override
	public void resetPropertyValue(Object id) {
		throw new UnsupportedOperationException("not supported");
	}

	@Override
	public boolean isPropertySet(Object id) {
		return false;
	}
}
