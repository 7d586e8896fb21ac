package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A property shown as text that cannot be edited: the plain PropertyDescriptor supplies no cell
 * editor. The model is ignored.
 */
public class ReadOnlyTextPropertyDescriptorFactory implements IPropertyDescriptorFactory {

  public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName) {
    return new PropertyDescriptor(id, displayName);
  }

}
