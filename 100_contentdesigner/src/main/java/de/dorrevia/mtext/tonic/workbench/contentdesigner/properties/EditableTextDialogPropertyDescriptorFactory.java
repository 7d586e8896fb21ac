/*
 * Builds property descriptors whose cell editor takes a text value typed in place or edited in a
 * TextDialog. The factory ignores the model and only wraps the id and label in a
 * PropertyDescriptor that creates EditableTextDialogPropertyEditor instances. Values read back
 * from that editor have CR LF line ends turned into LF.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.property.EditableDialogCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class EditableTextDialogPropertyDescriptorFactory implements IPropertyDescriptorFactory
  {

    @Override
    public IPropertyDescriptor createPropertyDescriptor( Object model, Property id, String label )
      {
        return new PropertyDescriptor( id, label )
          {
          @Override
          public CellEditor createPropertyEditor( Composite parent )
            {
            return new EditableTextDialogPropertyEditor(parent);
            }
          };
      }


    static public class EditableTextDialogPropertyEditor extends EditableDialogCellEditor
      {
        public EditableTextDialogPropertyEditor( Composite parent )
          {
            super(parent);
          }

        @Override
        protected Object openDialogBox( Control cellEditorWindow )
          {
          Object value = getValue();
          // Only String values open the dialog. Any other value, and a cancelled dialog, yield
          // null.
          if (value instanceof String)
            {
            TextDialog dlg = new TextDialog( cellEditorWindow.getShell(), (String) value );
            dlg.setHelpAvailable(false);
            if (dlg.open() == Window.OK)
              return dlg.getValue();
            }
          return null;
          }

        /**
         * Replace the line separator CR LF by LF.
         */
        @Override
        protected Object doGetValue( )
          {
            Object value = super.doGetValue();
            // A value with CR LF between two lines comes back with a single LF there, while a lone
            // CR is kept. Null, empty and non-string values pass through unchanged.
            if (value instanceof String && Utils.isNotEmpty((String) value))
              {
                return ((String) value).replace("\r\n", "\n");
              }
            else
              return value;
          }
      }
  }
