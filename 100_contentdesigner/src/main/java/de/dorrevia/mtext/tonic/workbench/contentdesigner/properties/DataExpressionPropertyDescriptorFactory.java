/*
 * Produces property descriptors whose cell editor is a DataExpressionPropertyCellEditor for the
 * given model; a new editor is created on each createPropertyEditor call. Subclasses can
 * substitute the editor by overriding createDataExpressionPropertyEditor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class DataExpressionPropertyDescriptorFactory implements IPropertyDescriptorFactory {

  @Override
  public IPropertyDescriptor createPropertyDescriptor(Object model, Property property,
      String displayName) {
    return new PropertyDescriptor(property, displayName) {
      @Override
      public CellEditor createPropertyEditor(Composite parent) {
        return createDataExpressionPropertyEditor(model, parent);
      }
    };
  }

  protected CellEditor createDataExpressionPropertyEditor(Object model, Composite parent)
  {
    // Expects an AbstractObject model; any other type fails the cast with a ClassCastException.
    return new DataExpressionPropertyCellEditor((AbstractObject) model, parent);
  }

}
