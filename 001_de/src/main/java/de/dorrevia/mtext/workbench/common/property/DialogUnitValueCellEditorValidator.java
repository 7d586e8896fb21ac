/*
 * Validates dialog-unit input. The value may be an already parsed DialogUnitValue or the raw text
 * that the cell editor passes on when it cannot parse. Empty input is accepted only when null is
 * allowed. Anything else must parse and, if both bounds are given, fall inside them, compared in
 * screen pixels.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.DialogUnitValue.DialogUnit;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class DialogUnitValueCellEditorValidator implements ICellEditorValidator
{
    private final DialogUnit mLegacyUnit;
    private DialogUnitValue mMin;
    private DialogUnitValue mMax;
    /**
     * When true, null and the empty string are accepted with no further checks.
     */
    private boolean mAllowNull;

    public DialogUnitValueCellEditorValidator(DialogUnit legacyUnit, DialogUnitValue min, DialogUnitValue max, boolean allowNull)
    {
        this.mLegacyUnit = legacyUnit;
        this.mMin = min;
        this.mMax = max;
        this.mAllowNull = allowNull;
    }

    public String isValid(Object value)
    {
        // Check if null or empty is allowed
        if (this.mAllowNull && (value == null || value.toString().equals("")))
        {
            return null;
        }

        // Null or empty is not allowed -> error
        if (value == null || value.toString().equals(""))
        {
            return Messages.getString("DialogUnitValueCellEditorValidator.errorNoValue");
        }

        // Check, if the value can be parsed
        try
        {
            // A parsed DialogUnitValue is used as it is, while text is parsed here with the same
            // legacy unit as the cell editor. That way both paths produce the same result.
            DialogUnitValue unitVal = (value instanceof DialogUnitValue) ? (DialogUnitValue) value : DialogUnitValue.parse(
                value.toString(), this.mLegacyUnit);

            // Check the value range (if set)
            if (this.mMin != null && this.mMax != null)
            {
                // Comparing screen pixels makes values given in different units comparable. The
                // range is checked only when both min and max are set; with a single bound there
                // is no range check.
                if (unitVal.getScreenPixels() < this.mMin.getScreenPixels() || unitVal.getScreenPixels() > this.mMax.getScreenPixels())
                {
                    return Messages.format("DialogUnitValueCellEditorValidator.errorValueOutOfRange", new String[] { value.toString(),
                        this.mMin.toString(), this.mMax.toString() });
                }
            }
        }
        catch (NumberFormatException e)
        {
            // Value can not be parsed -> error
            return Messages.format("DialogUnitValueCellEditorValidator.errorInvalidValue", value.toString());
        }

        // Returning null means the value is valid.
        return null;
    }
}
