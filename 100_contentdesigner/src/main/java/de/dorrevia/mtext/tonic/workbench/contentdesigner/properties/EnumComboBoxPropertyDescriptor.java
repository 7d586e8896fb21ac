package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A property whose value is a constant of an enum, chosen from a combo box of all constants. The
 * model gets and takes the constant itself; the combo works with its index.
 */
class EnumComboBoxPropertyDescriptor<E extends Enum<E>> extends PropertyDescriptor {

  private final E[] mValues;

  EnumComboBoxPropertyDescriptor(Object id, String displayName, E[] values) {
    super(id, displayName);
    mValues = values;
    setLabelProvider(new LabelProvider());
  }

  @Override
  public CellEditor createPropertyEditor(Composite parent) {
    String[] items = new String[mValues.length];
    for (int i = 0; i < mValues.length; i++) {
      items[i] = mValues[i].toString();
    }
    CellEditor editor = new ComboBoxCellEditor(parent, items, SWT.READ_ONLY) {
      @Override
      protected Object doGetValue() {
        int index = (Integer) super.doGetValue();
        return index >= 0 && index < mValues.length ? mValues[index] : null;
      }

      @Override
      protected void doSetValue(Object value) {
        super.doSetValue(value instanceof Enum ? ((Enum<?>) value).ordinal() : -1);
      }
    };
    if (getValidator() != null) {
      editor.setValidator(getValidator());
    }
    return editor;
  }

}
