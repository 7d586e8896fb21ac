/*
 * Lets a nested property sheet entry through only when its id equals the one given property.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

/**
 * Shows only the nested entry of one property.
 */
public class PropertySheetIndirectionFilter implements IPropertySheetEntryFilter
{
	private final Property mProperty;

	public PropertySheetIndirectionFilter(Property property)
	{
		mProperty = property;
	}

	@Override
	public boolean accept(Object propertyId)
	{
		// A null id gives false.
		return mProperty.equals(propertyId);
	}
}
