package de.dorrevia.mtext.workbench.afpviewer.views.descriptors.editors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor of a metadata value in the properties view: the value stays read-only, and its
 * button opens the value in full in a {@link ValueDialog}.
 */
public class MetadataValueEditor extends ReadOnlyDialogCellEditor {

    public MetadataValueEditor(Composite parent) {
        super(parent);
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        String value = (String) getValue();
        ValueDialog dialog = new ValueDialog(cellEditorWindow.getShell());
        dialog.setValue(value);
        dialog.open();
        return value;
    }
}
