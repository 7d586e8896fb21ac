package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.syntax.FieldTypeDefinition;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Provides a cell editor for field type definitions.
 */
public class FieldTypePropertyDescriptor extends PropertyDescriptor
{
   /**
    * Creates a property descriptor.
    *
    * @param id the id
    * @param displayName the display name
    */
   public FieldTypePropertyDescriptor(Object id, String displayName)
   {
      super(id, displayName);
   }

   /** 
    * {@inheritDoc}
    */
   public CellEditor createPropertyEditor(Composite parent)
   {
      return new FieldTypePropertyEditor(parent);
   }

   /** 
    * {@inheritDoc}
    */
   public ILabelProvider getLabelProvider()
   {
      return new LabelProvider()
      {
         public String getText(Object element)
         {
            // Shares the conversion with FieldTypePropertyEditor, so the property sheet and the
            // cell show the same text.
            return valueToDisplayString(element);
         }
      };
   }

   /**
    * Converts a field type definition list to a string for visualization.
    * 
    * @param element the element containing the field type definitions (typically a FieldTypeDefinition[])
    * @return the string representation of the field type definitions
    */
   static String valueToDisplayString(Object element)
   {
      // Null and an empty array both show as empty text. Any other non-array value fails the cast.
      if (element == null)
         return "";
      FieldTypeDefinition[] definitions = (FieldTypeDefinition[]) element;
      if (definitions.length == 0)
         return "";
      // Field names in order, comma separated, inside parentheses: names a and b give "(a, b)".
      StringBuffer result = new StringBuffer();
      result.append("(");
      for (int i = 0; i < definitions.length; i++)
      {
         if (i > 0)
            result.append(", ");
         result.append(definitions[i].getFieldName());
      }
      result.append(")");
      return result.toString();
   }
}
