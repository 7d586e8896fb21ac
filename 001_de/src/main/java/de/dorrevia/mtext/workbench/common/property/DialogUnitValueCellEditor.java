/*
 * A text cell editor for dialog-unit values. It parses the typed text with a fixed fallback unit.
 * When parsing fails it returns the raw text instead, so the validator can report the error.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.DialogUnitValue.DialogUnit;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

public class DialogUnitValueCellEditor extends TextCellEditor
{
    private final DialogUnit mLegacyUnit;

    public DialogUnitValueCellEditor(Composite parent, DialogUnit legacyUnit)
    {
        super(parent);
        this.mLegacyUnit = legacyUnit;
    }

    @Override
    protected Object doGetValue()
    {
        DialogUnitValue unitValue = null;
        try
        {
            // The legacy unit is passed to the parser for text that carries no unit of its own.
            unitValue = DialogUnitValue.parse(this.text.getText(), this.mLegacyUnit);
        }
        catch (NumberFormatException err)
        {
            // The value can not be parsed; hand the raw text to the validators.
            return this.text.getText();
        }

        return unitValue;
    }

    @Override
    protected void doSetValue(Object value)
    {
        String asString;
        if (value == null)
        {
            // Null is shown as an empty field rather than the text "null".
            asString = "";
        }
        else
        {
            asString = value.toString();
        }
        super.doSetValue(asString);
    }

    public boolean revalidate() {
        // Runs the validator on the current text. The JFace isCorrect call also sets or clears the
        // editor's error message.
        return isCorrect(doGetValue());
    }
    
}
