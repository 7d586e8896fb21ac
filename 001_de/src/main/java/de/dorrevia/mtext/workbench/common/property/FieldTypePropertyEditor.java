/*
 * A dialog cell editor for arrays of field type definitions. The cell shows their field names, and
 * the dialog opens a FieldTypeDialog on the current array.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.syntax.FieldTypeDefinition;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Property editor for field type definitions.
 */
public class FieldTypePropertyEditor extends DeletableDialogCellEditor
{
   /**
    * Creates a property editor.
    *
    * @param parent the parent control
    */
   public FieldTypePropertyEditor(Composite parent)
   {
      super(parent);
   }

   /** 
    * {@inheritDoc}
    */
   protected void updateContents(Object value)
   {
      getDefaultLabel().setText(FieldTypePropertyDescriptor.valueToDisplayString(value));
   }

   /** 
    * {@inheritDoc}
    */
   protected Object openDialogBox(Control cellEditorWindow)
   {
      Object value = getValue();
      // Only a FieldTypeDefinition array can be edited; for any other value no dialog opens.
      if (value == null || !(value instanceof FieldTypeDefinition[]))
         return null;

      FieldTypeDialog dialog = new FieldTypeDialog(cellEditorWindow.getShell(), (FieldTypeDefinition[]) value);
      // The result is stored through setValue, and only when the dialog was confirmed and reports
      // a change. The method returns null on every path.
      if (dialog.open() == Window.OK && dialog.hasChanged())
         setValue(dialog.getResult());
      return null;
   }
}
