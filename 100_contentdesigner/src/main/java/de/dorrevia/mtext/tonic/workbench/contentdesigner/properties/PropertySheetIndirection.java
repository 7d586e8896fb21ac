package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * The way from an object's property to the object whose properties a nested property sheet
 * shows: the property of the object that the row stands for, and the property source that its
 * value reaches.
 */
public abstract class PropertySheetIndirection
{
	/**
	 * @return the property of the object that the row stands for
	 */
	public abstract Property getProperty();

	/**
	 * @param value
	 *            the value of the row's property
	 * @return the property source that the value reaches: the value itself or its adapter, or null
	 *         where the value is a plain one
	 */
	public IPropertySource getPropertySource(Object value)
	{
		if (value instanceof IPropertySource)
		{
			return (IPropertySource) value;
		}
		return value == null ? null : Platform.getAdapterManager().getAdapter(value, IPropertySource.class);
	}
}
