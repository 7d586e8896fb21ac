/*
 * Shows and edits a property whose value is an AutoCompleteTextPropertyValue. The property sheet
 * displays the text cropped through the label provider. When the property is writable,
 * createPropertyEditor hands the dialog title to a DialogCellEditor. Its button opens a TextDialog
 * preloaded with the current value and returns the edited value on OK.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.property.ReadOnlyPropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class StringArrayPropertyDescriptor extends ReadOnlyPropertyDescriptor
{
   private final String mDialogTitle;

   public StringArrayPropertyDescriptor(Object id, String displayName, String dialogTitle)
   {
      super(id, displayName);
      mDialogTitle = dialogTitle;
   }

   public ILabelProvider getLabelProvider()
   {
      return new LabelProvider()
      {
         public String getText(Object element)
         {
            // Each element is expected to be an AutoCompleteTextPropertyValue; any other type
            // fails this cast with a ClassCastException.
            String result = ((AutoCompleteTextPropertyValue) element).getText();
            return AutoCompleteTextPropertyValue.cropPropertyText(result);
         }
      };
   }

   public CellEditor createPropertyEditor(Composite parent)
   {
      // Read-only properties fall back to the superclass editor, so the dialog title is not used.
      if (isReadOnly())
         return super.createPropertyEditor(parent);

      return new StringArrayPropertyEditor(parent, mDialogTitle);
   }

   public static class StringArrayPropertyEditor extends DialogCellEditor
   {
      final String mDialogTitle;

      public StringArrayPropertyEditor(Composite parent, String dialogTitle)
      {
         super(parent);
         mDialogTitle = dialogTitle;
      }

      protected Object openDialogBox(Control cellEditorWindow)
      {
         // A non-matching value or a cancelled dialog returns null, and DialogCellEditor then
         // leaves the value unchanged.
         Object value = getValue();
         if (value instanceof AutoCompleteTextPropertyValue)
         {
            TextDialog dlg = new TextDialog(cellEditorWindow.getShell())
            {
               protected void configureShell(Shell newShell)
               {
                  super.configureShell(newShell);
                  // A null title keeps the shell text set by TextDialog.
                  if (mDialogTitle != null)
                     newShell.setText(mDialogTitle);
               }
            };
            dlg.load((AutoCompleteTextPropertyValue) value);
            if (dlg.open() == Window.OK)
               return dlg.getValue();
         }
         return null;
      }

      protected void updateContents(Object value)
      {
         Label defaultLabel = super.getDefaultLabel();
         // Unlike the label provider, this shows the full toString text uncropped; null shows as
         // empty.
         defaultLabel.setText(value == null ? "" : value.toString()); //$NON-NLS-1$
      }
   }
}
