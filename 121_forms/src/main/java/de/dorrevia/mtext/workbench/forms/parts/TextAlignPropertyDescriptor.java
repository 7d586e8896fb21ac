package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.ReadOnlyPropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxLabelProvider;

/**
 * Property-descriptor for selecting alignment properties.
 */
public class TextAlignPropertyDescriptor extends ReadOnlyPropertyDescriptor
{
   private String[] mAlignNames;

   /**
    * Creates a TextAlignPropertyDescriptor
    *
    * @param id the id of the property
    * @param displayName the name to display for the property.
    * @param alignNames the available align-names.
    */
   public TextAlignPropertyDescriptor(Object id, String displayName, String[] alignNames)
   {
      super(id, displayName);
      mAlignNames = alignNames;
   }

   public CellEditor createPropertyEditor(Composite parent)
   {
      if (isReadOnly())
         return super.createPropertyEditor(parent);

      // The editor's value is an Integer index into mAlignNames, and READ_ONLY allows no entry
      // outside that list.
      return new ComboBoxCellEditor(parent, mAlignNames, SWT.READ_ONLY);
   }

   public ILabelProvider getLabelProvider()
   {
      // A label provider set explicitly takes precedence.
      if (isLabelProviderSet())
         return super.getLabelProvider();

      // Maps the index back to a name from the same array, so editor and labels stay in step.
      return new ComboBoxLabelProvider(mAlignNames);
   }
}
