/*
 * A table cell editor for a list of plot marker types: a button opens PlotMarkerTypeListDialog,
 * and a label shows the list as text. The dialog starts from the editor's current value, cast to a
 * PlotMarkerType array.
 */
package de.dorrevia.mtext.tonic.workbench.charts.style;

import de.dorrevia.mtext.tonic.charts.style.proptypes.PlotMarkerType;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class PlotMarkerTypeListCellEditor extends DialogCellEditor
{
    public PlotMarkerTypeListCellEditor(final Composite parent)
    {
        super(parent);
    }

    @Override
    protected Object openDialogBox(final Control cellEditorWindow)
    {
        final PlotMarkerTypeListDialog dialog = new PlotMarkerTypeListDialog(
                cellEditorWindow.getShell(), (PlotMarkerType[]) this.getValue());
        if (dialog.open() == Window.OK)
        {
            return dialog.getResult();
        }
        // A cancelled dialog returns null, which DialogCellEditor treats as leaving the value
        // unchanged.
        return null;
    }

    @Override
    protected void updateContents(final Object value)
    {
        // The label can be missing or already disposed when the editor is torn down, so the text
        // is only set on a live label.
        final Label label = this.getDefaultLabel();
        if (label == null || label.isDisposed())
        {
            return;
        }

        // The text is built from the editor's current value, read through getValue, and not from
        // the value argument.
        label.setText(PlotMarkerTypeListObject.getValueString((PlotMarkerType[]) this.getValue()));
    }
}
