/*
 * Cell editor that shows a dialog font as a formatted label and lets the user pick a new one in a
 * font dialog. The chosen DialogFont becomes the new value, and the shown text is built by
 * FontPropertyDescriptor.formatFontLabel from that value.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.workbench.common.dialogs.FontDialog;
import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FontDialogCellEditor extends DeletableDialogCellEditor
{
    protected FontDialogCellEditor(Composite parent)
    {
        super(parent);
    }

    protected void updateContents(Object value)
    {
        super.updateContents(FontPropertyDescriptor.formatFontLabel(value));
    }

    protected Object openDialogBox(Control cellEditorWindow)
    {
        FontDialog ftDialog = new FontDialog(cellEditorWindow.getShell());
        // The dialog starts from the current font only when the value is a DialogFont; otherwise
        // it opens with no preset font.
        if(getValue() instanceof DialogFont)
        {
            DialogFont dialogFont = (DialogFont)getValue();
            if(dialogFont != null)
                ftDialog.setDialogFont(dialogFont);
        }

        int openResult = ftDialog.open();
        if (openResult == Window.OK)
        {
            DialogFont resultFont = ftDialog.getDialogFont();
            return resultFont;
        }
        else
            // cancelled: keep the current value
            return getValue();
    }
}
