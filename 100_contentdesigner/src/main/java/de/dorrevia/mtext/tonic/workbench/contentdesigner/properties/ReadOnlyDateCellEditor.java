package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.editors.DateCellEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows a date with its time in the property sheet without letting it be changed: the date and
 * time widgets are disabled.
 */
public class ReadOnlyDateCellEditor extends DateCellEditor {

  public ReadOnlyDateCellEditor(Composite parent) {
    super(parent, SWT.DATE | SWT.TIME);
  }

  @Override
  protected Control createControl(Composite parentControl) {
    Control control = super.createControl(parentControl);
    control.setEnabled(false);
    return control;
  }

}
