/*
 * Describes image properties with a plain PropertyDescriptor built from the id and display name
 * only, so the properties view lists them without a cell editor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

class ImagePropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	final PropertyDescriptors.ImagePropertyDescriptors descriptors;

	ImagePropertyDescriptorFactory( PropertyDescriptors.ImagePropertyDescriptors descriptors )
	{
		this.descriptors = descriptors;
	}

	/**
	 * The model is ignored here, and each call returns a new read-only descriptor for the given id
	 * and name.
	 */
	public IPropertyDescriptor createPropertyDescriptor( Object model, Property id, String displayName )
	{
		return new PropertyDescriptor( id, displayName );
	}
}
