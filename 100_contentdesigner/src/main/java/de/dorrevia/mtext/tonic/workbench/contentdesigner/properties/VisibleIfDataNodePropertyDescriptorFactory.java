/*
 * Property-sheet factory for "visible if" conditions chosen from data nodes, turning a picked node
 * path into a condition expression and back. The converter appends a function call based on the
 * node's data type when the dialog returns, and strips it again when the editor is initialized.
 * Editors are plain DataNodeDialogObjectPropertyEditor instances that carry the inherited filter
 * and button setting plus this factory's listener flag.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialogPage;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.util.StringUtilities;

import org.eclipse.swt.widgets.Composite;

public class VisibleIfDataNodePropertyDescriptorFactory extends DataNodePropertyDescriptorFactory
{
   /**
    * Passed as the last argument of every editor this factory creates; the two-argument
    * constructor sets it to true.
    */
   private boolean mAddListeners;

   public VisibleIfDataNodePropertyDescriptorFactory(DataNodeDialogObjectFilter filter,
         boolean replaceContent, boolean addListeners)
   {
      super(filter, replaceContent);
      mAddListeners = addListeners;
   }

   public VisibleIfDataNodePropertyDescriptorFactory(DataNodeDialogObjectFilter filter,
         boolean replaceContent)
   {
      this(filter, replaceContent, true);
   }

   /**
    * Changes the inherited flag, so only editors created after this call show the button.
    */
   public void setShowButton(boolean showButton)
   {
      mShowButton = showButton;
   }

   protected DataNodeDialogObjectPropertyEditor createEditor(Composite parent, Property property,
         DataNodeDialogObjectContainer container, String elementId,
         DataNodeSelectionDialogPage.ValueConverter valueConverter, String uriOwner)
   {
      return new DataNodeDialogObjectPropertyEditor(parent, null, null, container, mFilter,
            elementId, property, mShowButton, valueConverter, uriOwner, mAddListeners);
   }

   @Override
   protected DataNodeSelectionDialogPage.ValueConverter getValueConverter()
   {
      return new VisibleIfValueConverter();
   }

   private static class VisibleIfValueConverter implements DataNodeSelectionDialogPage.ValueConverter
   {
      private static final String FUNCTION_VALUE_OF = ".valueOf()";
      private static final String FUNCTION_NOT_EMPTY = ".notEmpty()";

      /**
       * Empty values, a null dialog object and paths that are exactly $system or start with
       * $system. come back unchanged. Otherwise boolean nodes get .valueOf() and other types get
       * .notEmpty(); for example, the boolean "order.paid" becomes "order.paid.valueOf()".
       */
      public String convertDialogResult(String value, AbstractDataNodeDialogObject dialogObject)
      {
         if (!StringUtilities.isEmpty(value) && dialogObject != null && (value == null ||
               !(value.equals("$system") || value.startsWith("$system."))))
         {
            DataType dataType = dialogObject.getDataType();

            String result;

            if (DataType.BOOLEAN.equals(dataType))
            {
               result = value + FUNCTION_VALUE_OF;
            }
            else
            {
               result = value + FUNCTION_NOT_EMPTY;
            }
            return result;
         }
         return value;
      }

      /**
       * Strips whichever suffix ends the trimmed text, ignoring case, by cutting off the
       * constant's length. For example, " a.b.NOTEMPTY() " is trimmed, matches .notEmpty(), and
       * loses 11 characters to give "a.b". Text with neither suffix is returned as given, without
       * trimming.
       */
      public String convertInitValue(String value)
      {
         if (StringUtilities.isEmpty(value))
            return value;

         String newValue = value.trim();

         boolean endsWithValueOf = newValue.toLowerCase().endsWith(FUNCTION_VALUE_OF.toLowerCase());
         if (endsWithValueOf)
            return newValue.substring(0, newValue.length() - FUNCTION_VALUE_OF.length());

         boolean endsWithNotEmpty = newValue.toLowerCase().endsWith(
               FUNCTION_NOT_EMPTY.toLowerCase());
         if (endsWithNotEmpty)
            return newValue.substring(0, newValue.length() - FUNCTION_NOT_EMPTY.length());

         return value;
      }
   }
}
