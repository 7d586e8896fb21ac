package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * The text cell editor of the content designer's property sheet.
 */
public class TextPropertyCellEditor extends TextCellEditor {

  public TextPropertyCellEditor(Composite parent) {
    super(parent);
  }

}
