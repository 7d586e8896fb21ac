/*
 * Creates plain combo-box property descriptors offering the fixed item array given at
 * construction; the model argument is ignored.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class ComboBoxPropertyDescriptorFactory implements IPropertyDescriptorFactory {

  private String[] mItems;

  public ComboBoxPropertyDescriptorFactory(String[] items) {
    mItems = items;
  }

  public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName) {
    // Every descriptor receives the same array reference.
    return new ComboBoxPropertyDescriptor(id, displayName, mItems);
  }

}
