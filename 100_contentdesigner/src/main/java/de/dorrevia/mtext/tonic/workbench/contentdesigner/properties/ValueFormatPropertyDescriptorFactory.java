/*
 * Supplies the property-sheet descriptor for value-format properties: the cell value is a
 * ValueFormatInfo, and the editor opens ValueFormatDialog to replace it. The dialog's result,
 * another ValueFormatInfo, becomes the new cell value.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ValueFormatPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
   /**
    * Holder for a data type, its input and output formats and a language, with no setters. Any
    * field may be null, as the dialog's "no custom format" result is.
    */
   public static class ValueFormatInfo
   {
      private DataType mDataType;
      private AbstractValueFormat mInputFormat;
      private AbstractValueFormat mOutputFormat;
      private Language mLanguage;

      public ValueFormatInfo(DataType dataType, AbstractValueFormat inputFormat,
            AbstractValueFormat outputFormat, Language language)
      {
         mDataType = dataType;
         mInputFormat = inputFormat;
         mOutputFormat = outputFormat;
         mLanguage = language;
      }

      public DataType getDataType()
      {
         return mDataType;
      }

      public AbstractValueFormat getInputFormat()
      {
         return mInputFormat;
      }

      public AbstractValueFormat getOutputFormat()
      {
         return mOutputFormat;
      }

      public Language getLanguage()
      {
         return mLanguage;
      }

      /**
       * All three permission checks return true here, so the dialog always shows the type combo
       * and the input format.
       */
      public boolean canChangeDataType()
      {
         return true;
      }

      public boolean canChangeInputFormat()
      {
         return true;
      }

      public boolean canChangeOutputFormat()
      {
         return true;
      }

      @Override
      public String toString()
      {
         // This is the text the property sheet shows: an empty string when no type is set,
         // otherwise the localized name of the type.
         return mDataType == null ? "" : Messages.getString("DataType." + mDataType.name());
      }
   }

   public static class ValueFormatPropertyEditor extends DeletableDialogCellEditor
   {
      public ValueFormatPropertyEditor(Composite parent)
      {
         super(parent);
      }

      /**
       * Returns null when the current value is not a ValueFormatInfo or the dialog is cancelled; a
       * null return from openDialogBox leaves the cell value unchanged in JFace's
       * DialogCellEditor.
       */
      protected Object openDialogBox(Control cellEditorWindow)
      {
         Object value = getValue();

         if (value instanceof ValueFormatInfo)
         {
            ValueFormatDialog dlg = new ValueFormatDialog(cellEditorWindow.getShell(),
                  (ValueFormatInfo) value);

            if (dlg.open() == Window.OK)
            {
               return dlg.getDialogResult();
            }
         }
         return null;
      }
   }

   /**
    * The model argument is not used; every descriptor gets the same kind of dialog-backed editor.
    */
   public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
         String displayName)
   {
      return new PropertyDescriptor(id, displayName)
      {
         public CellEditor createPropertyEditor(Composite parent)
         {
            return new ValueFormatPropertyEditor(parent);
         }
      };
   }
}
