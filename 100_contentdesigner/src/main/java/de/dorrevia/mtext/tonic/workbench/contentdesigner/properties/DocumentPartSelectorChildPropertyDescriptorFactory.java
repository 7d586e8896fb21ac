/*
 * Supplies document-part selector child properties with a plain PropertyDescriptor built from the
 * id and display name alone, which the properties view shows without offering a cell editor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

class DocumentPartSelectorChildPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	final PropertyDescriptors.DocumentPartSelectorChildPropertyDescriptors descriptors;

	DocumentPartSelectorChildPropertyDescriptorFactory( PropertyDescriptors.DocumentPartSelectorChildPropertyDescriptors descriptors )
	{
		this.descriptors = descriptors;
	}

	/**
	 * The result depends only on id and displayName; whatever model is passed, the descriptor is
	 * the same and stays non-editable.
	 */
	public IPropertyDescriptor createPropertyDescriptor( Object model, Property id, String displayName )
	{
		return new PropertyDescriptor( id, displayName );
	}
}
