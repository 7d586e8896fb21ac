// Written from its callers (the model designer's property sources).
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.workbench.common.dialogs.SystemColorDialog;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property descriptor for a {@link Color} that is chosen in a {@link SystemColorDialog}, either a
 * named system color or a custom RGB value. The value is shown as in {@link ColorPropertyDescriptor}.
 */
public class SystemColorPropertyDescriptor extends PropertyDescriptor {

    public SystemColorPropertyDescriptor(Object id, String displayName) {
        super(id, displayName);
        setLabelProvider(new ColorPropertyDescriptor.ColorLabelProvider());
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent) {
        CellEditor editor = new SystemColorCellEditor(parent);
        if (getValidator() != null)
            editor.setValidator(getValidator());
        return editor;
    }

    private static class SystemColorCellEditor extends DialogCellEditor {

        SystemColorCellEditor(Composite parent) {
            super(parent);
        }

        @Override
        protected Object openDialogBox(Control cellEditorWindow) {
            SystemColorDialog dlg = new SystemColorDialog(cellEditorWindow.getShell());
            Object value = getValue();
            if (value instanceof Color)
                dlg.setColor((Color) value);
            if (dlg.open() == Window.OK)
                return dlg.getColor();
            // Null on cancel tells DialogCellEditor to leave the current value unchanged.
            return null;
        }

        @Override
        protected void updateContents(Object value) {
            if (getDefaultLabel() != null)
                getDefaultLabel().setText(value instanceof Color ? ((Color) value).toColorPropertyString() : ""); //$NON-NLS-1$
        }
    }
}
