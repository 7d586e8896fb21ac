/*
 * Creates a PdfFieldsPropertyDescriptor for the given property id and display name, passing the
 * model as its edit target.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class PdfFieldsPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
	{
		// The model must be an AbstractObject, or the cast throws ClassCastException.
		return new PdfFieldsPropertyDescriptor(id, displayName, (AbstractObject) model);
	}
}
