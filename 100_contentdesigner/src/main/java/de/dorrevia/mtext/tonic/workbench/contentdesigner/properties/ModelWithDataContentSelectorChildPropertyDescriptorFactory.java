/*
 * Gives child properties of a model-with-data-content selector a plain PropertyDescriptor built
 * from only the id and display name, so the properties view lists them without a cell editor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

class ModelWithDataContentSelectorChildPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	final PropertyDescriptors.ModelWithDataContentSelectorChildPropertyDescriptors descriptors;

	ModelWithDataContentSelectorChildPropertyDescriptorFactory( PropertyDescriptors.ModelWithDataContentSelectorChildPropertyDescriptors descriptors )
	{
		this.descriptors = descriptors;
	}

	/**
	 * The result depends on id and displayName alone; any model passed in leaves the descriptor
	 * the same and non-editable.
	 */
	public IPropertyDescriptor createPropertyDescriptor( Object model, Property id, String displayName )
	{
		return new PropertyDescriptor( id, displayName );
	}
}
