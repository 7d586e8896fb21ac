/*
 * Contract for building a property-sheet descriptor from a model, one of its properties and the
 * label to display.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.PropertyDescriptor;

public interface IPropertyDescriptorFactory {

    public PropertyDescriptor createPropertyDescriptor(BasicModel model, Property modelProperty, String displayName);
}
