/*
 * Edits a semicolon-separated value list in a multi-line TextDialog titled with the localized
 * COMBO_VALUES_PROPERTY_LABEL string. openDialogBox rewrites the text to one entry per line, lets
 * the user edit it, then joins the lines back with semicolons.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The cell editor for list values property.
 *
 */
public class ListValuesDialogCellEditor  extends DeletableDialogCellEditor
{
	public ListValuesDialogCellEditor(Composite parent)
	{
		super(parent);
    }
    
    protected Object openDialogBox(Control cellEditorWindow) {
        AutoCompleteTextPropertyValue value = (AutoCompleteTextPropertyValue)getValue();
        // The current value object is changed in place, so it is converted back at the end even on
        // cancel. For example, a;b becomes a, CRLF, b for the dialog and returns as a;b.
        value.setText(value.getText().replace(";", "\r\n"));
        TextDialog dialog = new TextDialog(cellEditorWindow.getShell()) {
            
            @Override
            protected Point getInitialSize() {
                return DialogUtils.computeDefaultSize(getShell(), new Point(320,320));
            }

            @Override
            protected void configureShell(Shell newShell) {
                super.configureShell(newShell);
                newShell.setText(mLocalizator.getString("COMBO_VALUES_PROPERTY_LABEL"));
            }

        };
		dialog.setSelectValue(false);
		dialog.load(value);
		if (dialog.open() == Window.OK) {
			value = dialog.getValue();
		}
		dialog.close();
        // Each LF becomes a semicolon and each CR is dropped, so both CRLF and LF line ends yield
        // a single separator.
        value.setText(value.getText().replace("\n", ";").replace("\r", ""));
        return value; 
    }

}
