/*
 * Turns a cell editor value into an error message, or null when it is valid. Empty input is
 * handled first, according to mAllowNull. Otherwise the text of the value is parsed as a UnitValue
 * and, when both bounds are set, compared with them in UnitValue.INTERNAL. When mPropertyName is
 * non-null, it selects message keys that include the property name.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.Messages;

import java.text.ParseException;

import org.eclipse.jface.viewers.ICellEditorValidator;

/**
 * Checks if the text entered in a text cell editor is a valid
 * <code>UnitValue</code>.
 */
public class UnitValueCellEditorValidator implements ICellEditorValidator
{
    private UnitValue mMin;
    private UnitValue mMax;
    private boolean mAllowNull;
    private final String mPropertyName;

    public UnitValueCellEditorValidator(UnitValue min, UnitValue max)
    {
        this(min, max, false, null);
    }

    public UnitValueCellEditorValidator(UnitValue min, UnitValue max, boolean allowNull, String propertyName)
    {
        mMin = min;
        mMax = max;
        mAllowNull = allowNull;
        mPropertyName = propertyName;
    }

    /*
      * (non-Javadoc) @see
      * org.eclipse.jface.viewers.ICellEditorValidator#isValid(java.lang.Object)
      */
    public String isValid(Object value)
    {
        // Null and the empty string are treated alike, because both the value itself and its
        // toString are checked.
        if (mAllowNull && (value == null || value.toString().equals("")))
        {
            return null;
        }

        if (value == null || value.toString().equals(""))
        {
            if (mPropertyName != null)
            {
                return Messages.format("UnitValueCellEditorValidator.errorNoValueWithPropertyName", mPropertyName);
            }
            return Messages.getString("UnitValueCellEditorValidator.errorNoValue");
        }

        try
        {
            // The value is parsed from its toString, so the check works on whatever text the value
            // renders to, whether it arrives as a UnitValue or as raw text.
            UnitValue unitVal = UnitValue.parse(value.toString());
            // The range is inclusive and applies only when both mMin and mMax are non-null; with
            // just one bound set, no range check is made. For example, a value equal to mMax
            // passes, while one above it returns the out-of-range message with the entered text
            // and both bounds.
            if (mMin != null && mMax != null &&
                (unitVal.getValue(UnitValue.INTERNAL) < mMin.getValue(UnitValue.INTERNAL) ||
                    unitVal.getValue(UnitValue.INTERNAL) > mMax.getValue(UnitValue.INTERNAL)))
            {
                return Messages.format("UnitValueCellEditorValidator.UNIT_VALUE_PROPERTY_OUT_OF_RANGE",
                    new String[]{value.toString(), mMin.toString(), mMax.toString()});
            }
            return null;
        }
        catch (ParseException e)
        {
            if (mPropertyName != null)
            {
                return Messages.format("UnitValueCellEditorValidator.errorInvalidValue", value.toString(), mPropertyName);
            }
            return Messages.format("UnitValueCellEditorValidator.UNIT_VALUE_PROPERTY_INVALID", value.toString());
        }
    }
}
