/*
 * Wraps a UnitValue property for editing in a JFace cell editor and carries two flags that shape
 * the editor the factory builds. The flags are read only inside constructCellEditor, so their
 * setters must run before the editor is created to take effect. restoreDefaultConstantValue
 * replaces the current value with a constant value built from an empty string.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactorySettings;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class UnitValueValueObject extends PropertyValueObject<UnitValue> {
  /**
   * Both flags start false, so by default the editor gets neither option.
   */
  private boolean mAllowRelative;
  private boolean mAllowEmptyValue;

  public UnitValueValueObject(PropertyValueObjectParent parent, UnitValue value,
      String title) {
    super(parent, value, title);
  }

  public void setAllowRelative(boolean allowRelative) {
    mAllowRelative = allowRelative;
  }

  public CellEditor constructCellEditor(Composite parent) {
    // The first setting is left null; the empty-value flag comes before the relative flag in this
    // constructor.
    CellEditorFactorySettings settings = new CellEditorFactorySettings(
        null, mAllowEmptyValue, mAllowRelative);

    // The factory picks the editor by the UnitValue class and also receives the inherited default
    // value.
    CellEditor editor = CellEditorFactories.createCellEditor(
        UnitValue.class, parent, settings, getDefaultValue());

    return editor;
  }

  public void restoreDefaultConstantValue() {
    changeValue(new UnitValueConstantValue(""));
  }

  public void setAllowEmptyValue(boolean allowEmptyValue) {
    mAllowEmptyValue = allowEmptyValue;
  }
}
