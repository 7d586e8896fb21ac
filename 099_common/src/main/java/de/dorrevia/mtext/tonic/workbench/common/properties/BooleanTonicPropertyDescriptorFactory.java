/*
 * Creates a BooleanTonicPropertyDescriptor for a property, using the same empty-value setting,
 * fixed at construction, for every descriptor.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class BooleanTonicPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	private final boolean mAllowEmptyValue;

	public BooleanTonicPropertyDescriptorFactory(boolean allowEmptyValue)
	{
		mAllowEmptyValue = allowEmptyValue;
	}

	/**
	 * The node is not used; only the property and display name reach the descriptor.
	 */
	public IPropertyDescriptor createPropertyDescriptor(Object node, Property property, String displayName)
	{
		return new BooleanTonicPropertyDescriptor(property, displayName, mAllowEmptyValue);
	}

}
