package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.Arrays;

import org.eclipse.ui.views.properties.ComboBoxLabelProvider;

/**
 * Converts between the editable combo editor's values and property values. An Integer from the
 * editor is looked up in the labels, a typed String is kept, and blank text becomes null. In the
 * other direction, a value equal to a label becomes its index, and any other value goes to the
 * editor unchanged as free text.
 */
public class EditableComboBoxPropertyDecriptorValueConverter extends EditableComboBoxPropertyDescriptor
   implements IPropertyValueConverter
{
   public EditableComboBoxPropertyDecriptorValueConverter(Object id, String displayName, String[] values)
   {
      super(id, displayName, values);
   }
   
   /* (non-Javadoc)
    * @see de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter#editorToProperty(de.dorrevia.mtext.util.source.ISyntaxElement, java.lang.Object)
    */
   public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
   {
      if (value instanceof String)
      {
         // Whitespace-only text counts as no value.
         if (((String)value).trim().equals(""))
            return null;
         return value;  
      }
      
      int index = ((Integer)value).intValue();
      String[] labels = getLabels();
      if (index >= 0 && index < labels.length)
         return labels[index];
      return null;
   }

   /* (non-Javadoc)
    * @see de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter#propertyToEditor(de.dorrevia.mtext.util.source.ISyntaxElement, java.lang.Object)
    */
   public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
   {
      String[] labels = getLabels();
      int index = Arrays.asList(labels).indexOf(value);
      if (index >= 0)
         return Integer.valueOf(index);
      return value;
   }

   private String[] getLabels()
   {
      // The cast holds because the superclass's getLabelProvider returns a ComboBoxLabelProvider
      // subclass built from the current provider values.
      ComboBoxLabelProvider comboBoxLabelProvider = (ComboBoxLabelProvider)super.getLabelProvider();
      String[] values = comboBoxLabelProvider.getValues();
      return values;
   }
}
