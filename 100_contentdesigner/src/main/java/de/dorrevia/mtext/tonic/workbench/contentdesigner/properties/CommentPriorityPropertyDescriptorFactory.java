/*
 * Builds the property sheet row for a comment's priority: a combo box that offers every
 * CommentPriority constant, labeled with the names from the comment property descriptors.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.CommentPriority;
import de.dorrevia.mtext.tonic.workbench.common.properties.EnumComboBoxPropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors.CommentPropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * The priority of a comment, one of the CommentPriority constants. The model is ignored.
 */
public class CommentPriorityPropertyDescriptorFactory implements IPropertyDescriptorFactory {

  public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName) {
    // EnumSet.allOf iterates the constants in declaration order, which is also the order of
    // CommentPriority.values() passed below.
    List<String> labels = CommentPropertyDescriptors.INSTANCE.getEnumNames(EnumSet.allOf(CommentPriority.class));
    // The label list is copied into a presized array, the form the combo box descriptor takes.
    return new EnumComboBoxPropertyDescriptor<CommentPriority>(id, displayName, CommentPriority.class, CommentPriority.values(),
        labels.toArray(new String[labels.size()]), false);
  }

}
