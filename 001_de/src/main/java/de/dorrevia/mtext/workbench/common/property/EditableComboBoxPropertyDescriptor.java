package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.property.EditableComboBoxCellEditor.ValueProvider;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxLabelProvider;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Pairs an EditableComboBoxCellEditor with a label provider that can show both list indices and
 * free text. The editor and the labels read their items from the same ValueProvider, and the array
 * constructor wraps a fixed array in one.
 */
public class EditableComboBoxPropertyDescriptor extends PropertyDescriptor
{
   protected final ValueProvider mValues;
   
   public EditableComboBoxPropertyDescriptor(Object id, String displayName, ValueProvider values)
   {
      super(id, displayName);
      mValues = values;
   }
   
   public EditableComboBoxPropertyDescriptor(Object id, String displayName, final String[] values)
   {
      super(id, displayName);
      mValues = new ValueProvider()
      {
         public String[] values()
         {
            return values;
         }
      };
   }
   
   /* (non-Javadoc)
    * @see org.eclipse.ui.views.properties.PropertyDescriptor#createPropertyEditor(org.eclipse.swt.widgets.Composite)
    */
   public CellEditor createPropertyEditor( Composite parent )
   {
      // Each call builds a new editor on the shared provider and passes the descriptor's validator
      // on if one is set.
      CellEditor editor = new EditableComboBoxCellEditor( parent, SWT.NONE, mValues);
      if( getValidator() != null )
         editor.setValidator( getValidator() );
      return editor;
   }

   /* (non-Javadoc)
    * @see org.eclipse.ui.views.properties.PropertyDescriptor#getLabelProvider()
    */
   public ILabelProvider getLabelProvider()
   {
      return new ComboBoxLabelProvider(mValues.values())
      {
         @Override
         public String getText(Object element)
         {
            // An Integer is a list index resolved by the superclass; typed strings are shown as
            // themselves and null as an empty string.
            if (element instanceof Integer)
               return super.getText(element);
            return element == null ? "" : element.toString();
         }
      };
   }
}
