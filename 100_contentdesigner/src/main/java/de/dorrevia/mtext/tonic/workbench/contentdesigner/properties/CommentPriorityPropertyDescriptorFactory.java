package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.CommentPriority;
import de.dorrevia.mtext.tonic.workbench.common.properties.EnumComboBoxPropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * The priority of a comment, one of the CommentPriority constants. The model is ignored.
 */
public class CommentPriorityPropertyDescriptorFactory implements IPropertyDescriptorFactory {

  public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName) {
    String[] labels = new String[CommentPriority.values().length];
    for (CommentPriority value : CommentPriority.values()) {
      labels[value.ordinal()] = Messages.getString("CommentPriority." + value);
    }
    return new EnumComboBoxPropertyDescriptor<CommentPriority>(id, displayName, CommentPriority.class, CommentPriority.values(), labels, false);
  }

}
