package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.CommentType;
import de.dorrevia.mtext.tonic.workbench.common.properties.EnumComboBoxPropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * The type of a comment, one of the CommentType constants. The model is ignored.
 */
public class CommentTypePropertyDescriptorFactory implements IPropertyDescriptorFactory {

  public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName) {
    String[] labels = new String[CommentType.values().length];
    for (CommentType value : CommentType.values()) {
      labels[value.ordinal()] = Messages.getString("CommentType." + value);
    }
    return new EnumComboBoxPropertyDescriptor<CommentType>(id, displayName, CommentType.class, CommentType.values(), labels, false);
  }

}
