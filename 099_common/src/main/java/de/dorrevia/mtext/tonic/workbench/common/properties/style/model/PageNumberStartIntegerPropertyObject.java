/*
 * An integer style property that edits the page-number start in a combo-box cell editor. When the
 * stored value is Integer.MIN_VALUE it shows a localized "continue" label instead of the number,
 * and otherwise it uses the inherited integer text.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.PageNumberStartEditableComboBoxCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class PageNumberStartIntegerPropertyObject extends IntegerPropertyObject
{
   public PageNumberStartIntegerPropertyObject(
         IStyleObject parent,
         Property property,
         Integer propertyValue)
   {
      super(parent, property, propertyValue);
   }

   @Override
   public CellEditor constructCellEditor(Composite parent)
   {
      return new PageNumberStartEditableComboBoxCellEditor(parent);
   }

   @Override
   public String getValueString()
   {
      Integer value = getValue();
      // Integer.MIN_VALUE acts as a marker rather than a real start number. A null value goes to
      // the superclass text.
      if ((value != null) && (value.intValue() == Integer.MIN_VALUE))
      {
         return Messages.getString("StyleView.PageNumberStart.CONTINUE"); //$NON-NLS-1$
      }
      else
      {
         return super.getValueString();
      }
   }
}
