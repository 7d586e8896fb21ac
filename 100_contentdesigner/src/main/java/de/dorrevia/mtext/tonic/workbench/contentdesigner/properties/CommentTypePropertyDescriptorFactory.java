/*
 * Builds the property sheet row for a comment's type: a combo box that offers every CommentType
 * constant, labeled with the names from the comment property descriptors.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.CommentType;
import de.dorrevia.mtext.tonic.workbench.common.properties.EnumComboBoxPropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors.CommentPropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * The type of a comment, one of the CommentType constants. The model is ignored.
 */
public class CommentTypePropertyDescriptorFactory implements IPropertyDescriptorFactory {

  public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName) {
    // EnumSet.allOf iterates the constants in declaration order, which is also the order of
    // CommentType.values() passed below.
    List<String> labels = CommentPropertyDescriptors.INSTANCE.getEnumNames(EnumSet.allOf(CommentType.class));
    // The label list is copied into a presized array, the form the combo box descriptor takes.
    return new EnumComboBoxPropertyDescriptor<CommentType>(id, displayName, CommentType.class, CommentType.values(),
        labels.toArray(new String[labels.size()]), false);
  }

}
