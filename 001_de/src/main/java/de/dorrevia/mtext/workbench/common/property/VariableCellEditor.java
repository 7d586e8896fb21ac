package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.InvalidVariableNameException;
import de.dorrevia.mtext.editor.model.VariableName;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Text cell editor for variable names.
 */
public class VariableCellEditor extends TextCellEditor
{
    public VariableCellEditor(Composite parent)
    {
        super(parent);
    }

    /**
     * The value must be a VariableName or null. It is shown in its MText string form, or as empty text when null.
     */
    protected void doSetValue(Object value)
    {
        super.doSetValue(value == null ? "" : ((VariableName) value).toMTextString());
    }

    protected Object doGetValue()
    {
        String result = (String) super.doGetValue();
        // Empty text means no variable.
        if (result.length() == 0)
        {
            return null;
        }
        StringBuilder name = new StringBuilder();
        StringBuilder index = new StringBuilder();
        try
        {
            EditSet.resolveVariableName(result, 0, name, index);
        }
        catch (InvalidVariableNameException e)
        {
            // Invalid text also yields null rather than an exception.
            return null; // Content has been validated before
        }

        // Name and index come from the parsed text.
        return VariableName.newVariableName(name.toString(), index.toString());
    }
}
