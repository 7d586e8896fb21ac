package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.WatermarkDefinition;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class WatermarkCellEditor extends DeletableDialogCellEditor
{
    private final IProject mProject;

    /**
     * Cell editor for watermark definition, can handle String value containing a model name only and returns
     * a watermark definition with empty values in this case.
     *
     * @param parent Parent
     * @param project Project
     */
    public WatermarkCellEditor(Composite parent, IProject project)
    {
        super(parent);
        mProject = project;
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow)
    {
        WatermarkDialog dlg = new WatermarkDialog(cellEditorWindow.getShell(), mProject);
        Object value = getValue();
        WatermarkDefinition watermark;
        // A plain String holds only a model name. It becomes a definition with zero values and no
        // further data.
        if (value instanceof String)
        {
            // When the watermark name did not exist in the model prior to calling the dialog,
            // use this name instead of a NONE watermark that would be returned by default
            watermark = new WatermarkDefinition((String) value, 0, 0, null);
        }
        else
        {
            watermark = (WatermarkDefinition) getValue();
        }
        dlg.setWatermark(watermark);
        if (dlg.open() == Window.OK)
        {
            return dlg.getWatermark(); // Dialog can return NONE watermark
        }
        // Null on cancel means the value is not changed.
        return null;
    }

    @Override
    protected void updateContents(Object value)
    {
        if (value instanceof WatermarkDefinition)
        {
            String modelName = ((WatermarkDefinition) value).getModelName();
            // The "none" model shows the NONE label instead of the definition's own text.
            if ("none".equals(modelName))
            {
                super.updateContents(WatermarkPropertyDescriptor.NONE_VALUE_LABEL);
                return;
            }
        }
        super.updateContents(value);
    }
}
