package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Property descriptor for element role type properties.
 */
public class ElementRoleTypePropertyDescriptor extends AbstractComboPropertyDescriptor
   implements IPropertyValueConverter
{
   /**
    * Plain role names with "" at index 0, in the same order as the shown labels, so one editor
    * index selects the same entry in both.
    */
   private final String[] mValues;
   
   /**
    * Creates the property descriptor.
    * 
    * @param id the property ID
    * @param displayName the display name
    * @param command the MTEXT command to be used for determining the allowed
    *    values
    */
   public ElementRoleTypePropertyDescriptor(Object id, String displayName, MTextCommand command)
   {
      super(id, displayName, getLocalizedElementNames(command));
      mValues = getElementNamesWithEmptyFirst(command);
   }
  
   /**
    * Get localized element role type names.
    * 
    * </p>Expects a localized text named ElementRoleType.[nameInLowerCase].hint
    * for each non empty role to be visualized. 
    * 
    * @param command the MTEXT command to be used for determining the localized names
    * @return localized names
    */
   private static String[] getLocalizedElementNames(MTextCommand command)
   {
      // Non-empty names get a localized hint from the key ElementRoleType.<name in lower
      // case>.hint. For example, "X" is shown as "X - " followed by the text of
      // ElementRoleType.x.hint.
      String[] result = getElementNamesWithEmptyFirst(command);
      for (int i = 0; i < result.length; i++)
      {
         String value = result[i];
         if (value.length() > 0)
            result[i] = value + " - " + Messages.getString("ElementRoleType." + value.toLowerCase() + ".hint");
      }
      return result;
   }
   
   
   /**
    * Returns an array with all possible element role type names plus an empty string as
    * the first element of the array.
    * 
    * @param command the MTEXT command to be used for determining the names
    *  
    * @return the names
    */
   private static String[] getElementNamesWithEmptyFirst(MTextCommand command)
   {
      List<String> list = new ArrayList<String>();
      list.add("");
      Collections.addAll(list, ElementRoleType.getNames(command));
      return list.toArray(new String[list.size()]);
   }

   public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
   {
      // Null, and roles with no matching name, select the empty entry at index 0.
      if (value == null)
         return 0;
      ElementRoleType role = (ElementRoleType) value;
      for (int i = 0; i < mValues.length; i++)
      {
         String label = mValues[i];
         // Matches the role's string form against the plain names, not the localized labels.
         if (label.equals(role.getAsString()))
            return i;
      }
      return 0;
   }
   
   public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
   {
      // Expects an index within mValues. Index 0 passes the empty name to fromString.
      String label = mValues[((Integer)value).intValue()];
      if (label == null)
         return null;
      else
         return ElementRoleType.fromString(label);
   }
   
   
}
