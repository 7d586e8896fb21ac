package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.CommentType;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * The type of a comment, one of the CommentType constants. The model is ignored.
 */
public class CommentTypePropertyDescriptorFactory implements IPropertyDescriptorFactory {

  public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName) {
    return new EnumComboBoxPropertyDescriptor<CommentType>(id, displayName, CommentType.values());
  }

}
