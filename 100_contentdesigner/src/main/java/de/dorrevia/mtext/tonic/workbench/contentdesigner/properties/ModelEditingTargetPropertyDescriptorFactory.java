/*
 * Ignores the model and returns a new model editing target descriptor for the given id and display
 * name, with the default flag set to true.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class ModelEditingTargetPropertyDescriptorFactory implements IPropertyDescriptorFactory {
	@Override
	public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName) {
		return new ModelEditingTargetPropertyDescriptor(id, displayName, true);
	}
}
