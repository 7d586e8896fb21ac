/*
 * Supplies a property-sheet descriptor for a text value that is edited in a separate dialog rather
 * than typed into the cell. The descriptor's cell editor opens a TextDialog seeded with the
 * current string and returns the dialog's value when OK is pressed. The sheet's label provider and
 * the editor's own label apply the same rule: a fixed localized placeholder for any non-empty
 * value, and nothing for null or empty. The text itself is therefore never shown in the cell.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class TextDialogPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
    @Override
    public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
    {
        return new PropertyDescriptor(id, displayName)
        {
            @Override
            public CellEditor createPropertyEditor(Composite parent)
            {
                return new TextDialogPropertyEditor(parent);
            }

            @Override
            public ILabelProvider getLabelProvider()
            {
                return new LabelProvider()
                {
                    @Override
                    public String getText(Object element)
                    {
                        // A value is empty when it is null or its toString() is zero-length; any
                        // other value, whatever its content, gets the same placeholder caption.
                        return element == null || element.toString().length() == 0 ? "" : Messages.getString("TextDialogPropertyDescriptorFactory.InlineData"); 
                    }                    
                };
            }
        };
    }

    public static class TextDialogPropertyEditor extends DeletableDialogCellEditor
    {
        public TextDialogPropertyEditor(Composite parent)
        {
            super(parent);
        }

        @Override
        protected Object openDialogBox(Control cellEditorWindow)
        {
            Object value = getValue();
            // Non-String values open no dialog. Returning null, here or after Cancel, tells the
            // dialog cell editor that nothing changed, so the property keeps its old value.
            if (value instanceof String)
            {
                TextDialog dlg = new TextDialog(cellEditorWindow.getShell(), (String) value);
                dlg.setHelpAvailable(false);
                if (dlg.open() == Window.OK)
                    return dlg.getValue();
            }
            return null;
        }
        
        @Override
        protected void updateContents(Object value) {
            Label defaultLabel = super.getDefaultLabel();
            // Repeats the label-provider rule so the cell shows the same caption while the editor
            // is active as it does outside editing.
            defaultLabel.setText(value == null || value.toString().length() == 0 ? "" : Messages.getString("TextDialogPropertyDescriptorFactory.InlineData"));
        }
    }
}
