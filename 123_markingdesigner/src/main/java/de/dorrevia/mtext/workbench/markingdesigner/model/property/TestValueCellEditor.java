package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.TestValue;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor component for test values.
 * 
 *
 */
public class TestValueCellEditor extends DeletableDialogCellEditor
{
    // the parent momsConfiguration handler
    MomsConfigurationHandler mHandler;

    /**
     * Creates the test value cell editor.
     * 
     * @param momsConfigurationHandler The parent moms configuration handler.
     * @param parent The parent composite.
     * @param style The control style.
     */
    public TestValueCellEditor(MomsConfigurationHandler momsConfigurationHandler, Composite parent, int style)
    {
        super(parent, style);
        mHandler = momsConfigurationHandler;
    }

    /**
     * Creates the test value cell editor.
     * 
     * @param momsConfigurationHandler The parent moms configuration handler.
     * @param parent The parent composite.
     */
    public TestValueCellEditor(MomsConfigurationHandler momsConfigurationHandler, Composite parent)
    {
        super(parent);
        mHandler = momsConfigurationHandler;
    }

    /**
     * Opens the specified dialog.
     * 
     * @param cellEditorWindow The parent of the dialog.
     * @return The new test value.
     */
    protected Object openDialogBox(Control cellEditorWindow)
    {
        // Nothing is opened when there is no handler or the cell does not hold a TestValue; null
        // is returned.
        TestValue testValue = null;

        if (getValue() instanceof TestValue) {
            testValue = (TestValue)getValue();
        }

        if (mHandler != null && testValue != null) {
            // The new test value is built by the handler from the current value's bytes and
            // parent.
            return mHandler.createTestValue(testValue.getBytes(), testValue.getParent());
        }

        return null;
    }

    /**
     * Updates the contents of this cell editor's controls.
     * 
     * @param value The test value.
     */
    protected void updateContents(Object value)
    {
        // The default label may not exist yet, and there is nothing to update until it does.
        if (getDefaultLabel() == null) {
            return;
        }

        String text = "";

        // A TestValue shows its test value string, any other value its toString, and null shows
        // empty text.
        if (value != null) {
            if (value instanceof TestValue) {
                text = ((TestValue)value).getTestValueString();
            }
            else {
                text = value.toString();
            }
        }

        getDefaultLabel().setText(text);
    }
}
