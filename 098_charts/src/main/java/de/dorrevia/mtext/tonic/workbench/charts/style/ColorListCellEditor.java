/*
 * Cell editor for a Color[] property: its dialog button opens ColorListDialog seeded with the
 * current colors, and its label shows the array as text through ColorListObject.getValueString.
 */
package de.dorrevia.mtext.tonic.workbench.charts.style;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A cell editor allowing the selection of a color for a set of color lists
 * 
 */

public class ColorListCellEditor extends DialogCellEditor {
   
   public ColorListCellEditor(final Composite parent) {
      super(parent);
   }
   
   /** {@inheritDoc} */
   @Override
   protected Object openDialogBox(final Control cellEditorWindow) {
      
      // The editor's value is cast to Color[] and passed to the dialog as its starting list.
      final ColorListDialog dialog = new ColorListDialog(cellEditorWindow.getShell(), (Color[]) getValue());
      if (dialog.open() == Dialog.OK) {
         return dialog.getResult();
      }
      
      // Returning null on cancel tells DialogCellEditor to keep the current value.
      return null;
   }
   
   /** {@inheritDoc} */
   @Override
   protected void updateContents(final Object value) {
      // The label text is built from the editor's current value; the null and disposed checks skip
      // the update when no default label exists or it has already been torn down.
      final Label label = getDefaultLabel();
      if (label != null && !label.isDisposed()) {
         label.setText(ColorListObject.getValueString((Color[]) getValue()));
      }
   }
}
