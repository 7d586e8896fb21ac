/*
 * Produces integer property descriptors that share one fixed minimum, maximum and default. The
 * no-argument form allows the whole int range and uses Integer.MIN_VALUE as the default.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class IntegerPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	public IntegerPropertyDescriptorFactory()
	{
		this(Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE);
	}

	public IntegerPropertyDescriptorFactory(int min, int max, int defaultValue)
	{
		mMin = min;
		mMax = max;
		mDefault = defaultValue;
	}

	public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
	{
		// Every call returns a new descriptor built from the same three stored values, whatever
		// model is passed in.
		return new IntegerPropertyDescriptor(id, displayName, mMin, mMax, true, mDefault);
	}

	private final int mMin;
	private final int mMax;
	private final int mDefault;
}
