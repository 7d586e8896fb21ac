/*
 * Edits a UnitValue as plain text: doSetValue writes a UnitValue as toString(UnitValue.CM, 3), and
 * doGetValue parses the typed text back with UnitValue.CM, so a shown value turns back into the
 * same UnitValue form.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.UnitValue;

import java.text.ParseException;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

public class UnitValueCellEditor extends TextCellEditor
{
    public UnitValueCellEditor(Composite parent)
    {
        super(parent);
    }

    public UnitValueCellEditor(Composite parent, int style)
    {
        super(parent, style);
    }

    /*
      * (non-Javadoc) Method declared on CellEditor.
      */
    protected Object doGetValue()
    {
        UnitValue unitValue = null;
        // A ParseException is swallowed, so text that cannot be parsed yields null instead of an
        // error, and the validator then receives that null.
        try
        {
            unitValue = UnitValue.parse(text.getText(), UnitValue.CM);
        }
        catch (ParseException e)
        {
        }
        return unitValue;
    }

    /*
      * (non-Javadoc) Method declared on CellEditor.
      */
    protected void doSetValue(Object value)
    {
        String asString;
        if (value == null)
        {
            asString = "";
        }
        else if (value instanceof UnitValue)
        {
            asString = ((UnitValue) value).toString(UnitValue.CM, 3);
        }
        else
        {
            asString = value.toString();
        }

        super.doSetValue(asString);
    }

    /**
     * Parses the current text again and runs it through isCorrect, which reports whether the
     * validator accepted it; text that cannot be parsed is checked as null.
     */
    public boolean revalidate()
    {
        return isCorrect(doGetValue());
    }
}
