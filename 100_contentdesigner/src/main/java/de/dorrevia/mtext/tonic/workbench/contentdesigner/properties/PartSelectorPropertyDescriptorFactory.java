/*
 * Creates a plain PropertyDescriptor for part-selector properties from only the id and display
 * name, so they show in the properties view without an editor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

class PartSelectorPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	final PropertyDescriptors.PartSelectorPropertyDescriptors descriptors;

	PartSelectorPropertyDescriptorFactory( PropertyDescriptors.PartSelectorPropertyDescriptors descriptors )
	{
		this.descriptors = descriptors;
	}

	/**
	 * Nothing from the model enters the result; each call builds a new descriptor that offers no
	 * cell editor.
	 */
	public IPropertyDescriptor createPropertyDescriptor( Object model, Property id, String displayName )
	{
		return new PropertyDescriptor( id, displayName );
	}
}
