/*
 * Maps duplex modes to and from positions in a combo list of localized mode names, which may start
 * with an empty entry. createValues builds the list for the superclass. The same allowEmpty flag
 * is stored so that both conversions can shift indices by one when the empty entry is there. The
 * list order must match the switch order and the mode idents, since both directions rely on
 * position alone.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;

/**
 * Property descriptor for duplex modes.
 */
public class DuplexModePropertyDescriptor extends AbstractComboPropertyDescriptor
   implements IPropertyValueConverter
{
   /**
    * True when index 0 of the combo is the empty entry; both conversions then shift indices by
    * one.
    */
   private final boolean mAllowEmpty;
   
   public DuplexModePropertyDescriptor(Object id, String displayName, 
         boolean allowEmpty)
   {
      super(id, displayName, createValues(allowEmpty));
      mAllowEmpty = allowEmpty;
   }

   /**
    * Creates the values to be shown in the dropdown list.
    * 
    * @param allowEmpty true if an empty value should be allowed, false otherwise
    * 
    * @return the dropdown values
    */
   private static String[] createValues(boolean allowEmpty)
   {
      ArrayList<String> result = new ArrayList<String>();
      if (allowEmpty)
      {
         // The empty entry goes first, so it takes index 0 and moves each mode up by one.
         result.add("");
      }
      result.add(Messages.getString("DuplexModePropertyDescriptor.SIMPLEX"));
      result.add(Messages.getString("DuplexModePropertyDescriptor.DUPLEX_SHORT_EDGE"));
      result.add(Messages.getString("DuplexModePropertyDescriptor.DUPLEX_LONG_EDGE"));
      result.add(Messages.getString("DuplexModePropertyDescriptor.SEMI_DUPLEX_SHORT_EDGE"));
      result.add(Messages.getString("DuplexModePropertyDescriptor.SEMI_DUPLEX_LONG_EDGE"));
      return result.toArray(new String[result.size()]);
   }

   /* (non-Javadoc)
    * @see de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter#editorToProperty(de.dorrevia.mtext.util.source.ISyntaxElement, java.lang.Object)
    */
   public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
   {
      int result = ((Integer)value).intValue();
      if (mAllowEmpty)
      {
         // Removes the empty-entry offset: with allowEmpty set, index 2 becomes 1 and maps to
         // DUPLEX_SHORT_EDGE, while index 0 becomes -1 and falls through to null.
         result--;
      }
      switch (result)
      {
         case 0:
            return DuplexMode.SIMPLEX;
         case 1:
            return DuplexMode.DUPLEX_SHORT_EDGE;
         case 2:
            return DuplexMode.DUPLEX_LONG_EDGE;
         case 3:
            return DuplexMode.SEMI_DUPLEX_SHORT_EDGE;
         case 4:
            return DuplexMode.SEMI_DUPLEX_LONG_EDGE;
         default:
            return null;
      }
   }

   /* (non-Javadoc)
    * @see de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter#propertyToEditor(de.dorrevia.mtext.util.source.ISyntaxElement, java.lang.Object)
    */
   public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
   {
      // A null mode selects the empty entry at index 0 if one exists and otherwise stays null; a
      // non-null mode's ident is used as its zero-based list position.
      if (value != null)
      {
         int val = Integer.valueOf(((DuplexMode)value).getIdent());
         if (mAllowEmpty)
            val++;
         return Integer.valueOf(val);
      }
      else
         return  mAllowEmpty ? Integer.valueOf(0) : null;
   }
   
}
