/*
 * Checks text typed for an angle. It returns null when the text parses and lies within [min, max]
 * compared in degrees, and otherwise a localized message. The range check runs only if both limits
 * are given.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.AngleUnit;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;

import java.text.ParseException;

import org.eclipse.jface.viewers.ICellEditorValidator;

/**
 * Validator for angle values within an optional range.
 */
public class AngleUnitCellEditorValidator implements ICellEditorValidator 
{
    private AngleUnit mMin;
    private AngleUnit mMax;
   
    public AngleUnitCellEditorValidator(AngleUnit min, AngleUnit max)
    {
        mMin = min;
        mMax = max;
    }
    
    
    public String isValid(Object value)
    {
        Localizator   localizator = FormsEditorPlugin.getDefault().getLocalizator();
                
        try
        {
            AngleUnit unitVal = AngleUnit.parse(value.toString());
   
            // The limits are inclusive: with min 0 and max 360, an angle of 360 degrees passes and
            // 361 fails.
            if (mMin != null && mMax != null && ((unitVal.getValue(AngleUnit.DEGREE) < mMin.getValue(AngleUnit.DEGREE)) || (unitVal.getValue(AngleUnit.DEGREE) > mMax.getValue(AngleUnit.DEGREE))))
            {
                return localizator.formatString("UNIT_VALUE_PROPERTY_OUT_OF_RANGE", new String [] {value.toString(), mMin.toString(), mMax.toString()});
            }

            return null;
        }
        catch (ParseException e)
        {
            // Text that cannot be parsed gets the invalid-value message, not the range message.
            return localizator.formatString("UNIT_VALUE_PROPERTY_INVALID", value.toString());
        }
    }

}
