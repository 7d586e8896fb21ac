package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A property whose value is shown in a cell editor that cannot change it; the given factory
 * creates that editor for the property's model.
 */
public class ReadOnlyPropertyDescriptorFactory implements IPropertyDescriptorFactory {

  /**
   * Creates the read-only cell editor of a property.
   */
  public static abstract class AbstractCellEditorFactory {
    public abstract CellEditor createCellEditor(Composite parent, Object model);
  }

  private final AbstractCellEditorFactory mCellEditorFactory;

  public ReadOnlyPropertyDescriptorFactory(AbstractCellEditorFactory cellEditorFactory) {
    mCellEditorFactory = cellEditorFactory;
  }

  public IPropertyDescriptor createPropertyDescriptor(final Object model, Property id, String displayName) {
    return new PropertyDescriptor(id, displayName) {
      @Override
      public CellEditor createPropertyEditor(Composite parent) {
        return mCellEditorFactory.createCellEditor(parent, model);
      }
    };
  }

}
