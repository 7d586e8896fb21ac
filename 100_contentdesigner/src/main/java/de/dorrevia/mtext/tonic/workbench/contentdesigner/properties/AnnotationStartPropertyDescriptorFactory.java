/*
 * Gives annotation-start properties a bare PropertyDescriptor holding only the id and display
 * name, so the properties view shows the value but has no cell editor for it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

class AnnotationStartPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	final PropertyDescriptors.AnnotationStartPropertyDescriptors descriptors;

	AnnotationStartPropertyDescriptorFactory( PropertyDescriptors.AnnotationStartPropertyDescriptors descriptors )
	{
		this.descriptors = descriptors;
	}

	/**
	 * The model argument is not consulted, so every call for the same id and name yields an
	 * equivalent read-only descriptor.
	 */
	public IPropertyDescriptor createPropertyDescriptor( Object model, Property id, String displayName )
	{
		return new PropertyDescriptor( id, displayName );
	}
}
