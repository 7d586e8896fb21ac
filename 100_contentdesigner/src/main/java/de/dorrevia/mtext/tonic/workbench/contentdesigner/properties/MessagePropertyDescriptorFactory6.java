/*
 * Builds plain PropertyDescriptors for message properties from the id and display name, leaving
 * them visible but not editable in the properties view.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

class MessagePropertyDescriptorFactory6 implements IPropertyDescriptorFactory
{
	final PropertyDescriptors.MessagePropertyDescriptors descriptors;

	MessagePropertyDescriptorFactory6( PropertyDescriptors.MessagePropertyDescriptors descriptors )
	{
		this.descriptors = descriptors;
	}

	/**
	 * Only id and displayName shape the result; the model is ignored and the returned descriptor
	 * has no cell editor.
	 */
	public IPropertyDescriptor createPropertyDescriptor( Object model, Property id, String displayName )
	{
		return new PropertyDescriptor( id, displayName );
	}
}
