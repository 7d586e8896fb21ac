package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Check box editor for boolean values which disables the check box and
 * always shows the value of the editor parameter "static-value". 
 */
public class BooleanStaticNodeEditor extends BooleanNodeEditor
{
    private boolean mStaticValue;

    /**
     * The check box is always disabled, whatever isEnableSetting returns.
     */
    protected Button getChangeControl(Composite parent, FormToolkit formToolkit)
    {
        Button button = super.getChangeControl(parent, formToolkit);
        button.setEnabled(false);
        return button;
    }

    /**
     * Always the static value, whatever the check box shows.
     */
    protected String getValue()
    {
        return Boolean.toString(mStaticValue);
    }

    protected void loadEditorParameters()
    {
        super.loadEditorParameters();

        // Defaults to false when the parameter is absent.
        mStaticValue = getEditorBooleanParamValue("static-value", false);
    }

    /**
     * The passed value is ignored, so the check box always shows the static value.
     */
    protected void setControlValue(String newValue, boolean disableFireListener)
    {
        String value = getValue();
        super.setControlValue(value, disableFireListener);
    }
}
